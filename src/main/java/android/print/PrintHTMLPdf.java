/*
 * Loads an HTML string into an off-screen WebView and, once the page has finished loading, passes
 * the WebView's print adapter to print. print lays the document out as ISO A4 at 600 dpi with no
 * margins, then writes all pages into the given descriptor. The descriptor is closed after a write
 * success, a write failure or a layout failure, before the listener hears the result. The listener
 * gets onSuccess with whether any page range was written, or onError with the failure message.
 */
package android.print;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Renders HTML in a WebView and lets its print adapter write the PDF into a file descriptor.
 * In package android.print to reach the callbacks' constructors, which the SDK hides.
 */
public class PrintHTMLPdf {

	/**
	 * Result of generatePDFFromHTML. The flag passed to onSuccess is false when the write reported
	 * no page ranges.
	 */
	public interface OnPDFPrintListenerBoolean {
		void onSuccess(boolean success);

		void onError(Exception exception);
	}

	public static void generatePDFFromHTML(Context context, final ParcelFileDescriptor descriptor, String html,
			final OnPDFPrintListenerBoolean listener) {
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Printing starts only after the page has loaded, so the adapter lays out finished
				// content. The string is the print document's name.
				print(view.createPrintDocumentAdapter("SmartPad"), descriptor, listener);
			}
		});
		// With a null base URL and a null history URL, the HTML is read as UTF-8 text/html.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	static void print(final PrintDocumentAdapter adapter, final ParcelFileDescriptor descriptor,
			final OnPDFPrintListenerBoolean listener) {
		PrintAttributes attributes = new PrintAttributes.Builder()
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
				.build();
		// Old attributes, cancellation signal and extras are all null. The layout callback goes
		// straight into onWrite, so nothing is written until layout has finished.
		adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, descriptor, new CancellationSignal(),
						new PrintDocumentAdapter.WriteResultCallback() {
							@Override
							public void onWriteFinished(PageRange[] pages) {
								close(descriptor);
								// An empty page range array is reported as onSuccess(false), not
								// as an error.
								listener.onSuccess(pages.length > 0);
							}

							@Override
							public void onWriteFailed(CharSequence error) {
								close(descriptor);
								listener.onError(new Exception(String.valueOf(error)));
							}
						});
			}

			@Override
			public void onLayoutFailed(CharSequence error) {
				close(descriptor);
				listener.onError(new Exception(String.valueOf(error)));
			}
		}, null);
	}

	/**
	 * A failure to close is only printed, so the listener is still called afterwards.
	 */
	private static void close(ParcelFileDescriptor descriptor) {
		try {
			descriptor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
