/*
 * Streams one URL into a file on the IntentService thread. Each stage is reported as a local
 * broadcast built from the start intent, so every message carries FROM_URI and TO_PATH. A bad
 * status code, an unwanted content type or an I/O failure becomes ERROR with a message. A cancel
 * through onDestroy stops the copy loop, and the file is removed.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH: DOWNLOADING, PROGRESS as the bytes arrive, then DOWNLOADED or ERROR
 * with an ERROR_MESSAGE. A partial file is deleted.
 */
public class FileDownloader extends AudioCacheWorker {

	public FileDownloader() {
		super("FileDownloader", false);
	}

	Intent work(final Intent intent) {
		final File file = new File(intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH"));
		// DOWNLOADING is sent first, even when the file already exists and no request is made.
		send(reply(intent, "DOWNLOADING"));
		// Without OVERWRITE, an existing file at TO_PATH counts as downloaded and no request is
		// made.
		if (!intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.OVERWRITE", false) && file.exists()) {
			return reply(intent, "DOWNLOADED");
		}
		try {
			final URLConnection connection = new URL(intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection instanceof HttpURLConnection) {
				final HttpURLConnection http = (HttpURLConnection) connection;
				// Codes of 400 and above end before the file is opened, so nothing needs deleting.
				// A 404, for example, gives an ERROR_MESSAGE starting with "HTTP 404".
				if (http.getResponseCode() >= 400) {
					return error(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
				}
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptableTypes != null) {
				for (final String unacceptable : unacceptableTypes) {
					// This is a prefix match on the lower-cased type, so an entry text/html
					// rejects "text/html; charset=utf-8". Entries only match if they are written
					// in lower case.
					if (type.toLowerCase(Locale.ROOT).startsWith(unacceptable)) {
						return error(intent, "Unacceptable content type " + type);
					}
				}
			}
			// The length is -1 when the server gives none, and it is passed on unchanged as
			// TOTAL_BYTES.
			final long total = connection.getContentLength();
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				long received = 0;
				int count;
				// The cancel check comes before each read, so a cancel is noticed at the next
				// read. A read already waiting on the network finishes first.
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					received += count;
					// One PROGRESS per read, carrying the running total. For example, 20000 bytes
					// read in full 8192-byte chunks report 8192, 16384 and 20000.
					send(reply(intent, "PROGRESS")
							.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.PROGRESS_BYTES", received)
							.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TOTAL_BYTES", total));
				}
			} finally {
				in.close();
				out.close();
			}
			if (isCancelled()) {
				// onDestroy has broadcast CANCELLED
				file.delete();
				// onHandleIntent drops this null, because onDestroy already cleared the intent.
				return null;
			}
			return reply(intent, "DOWNLOADED");
		} catch (final IOException e) {
			// The file at TO_PATH is deleted on any I/O failure, and the message is the
			// exception's toString.
			file.delete();
			return error(intent, e.toString());
		}
	}

	private Intent error(final Intent intent, final String message) {
		return reply(intent, "ERROR").putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.ERROR_MESSAGE", message);
	}
}
