/*
 * Shows a PDF from Schedule.pdfUrl in a WebView, loaded either directly or through the Google Docs
 * viewer. The title and the viewer choice come from static fields set before launch. The WebView
 * is revealed only after the page finishes loading. Design colours apply when Schedule.designMode
 * is 1.
 */
package lions.damajectim.schedule;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class OpenPDF extends AppCompatActivity
{
    /**
     * Unboxed when the URL is built, so it must be set before this activity starts.
     */
    public static Boolean useGoogleViewer;
    public static String pdfTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_pdf);
        setTitle(pdfTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webView = findViewById(R.id.WB);
        final RelativeLayout RL = findViewById(R.id.RL);
        if (Schedule.designMode == 1) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Schedule.barColor));
            webView.setBackgroundColor(Schedule.backgroundColor);
            RL.setBackgroundColor(Schedule.backgroundColor);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Uri.encode percent-encodes the PDF address so that its own '?' and '&' stay inside the
        // viewer's url parameter.
        webView.loadUrl(useGoogleViewer ? "https://docs.google.com/viewer?url=" + Uri.encode(Schedule.pdfUrl) : Schedule.pdfUrl);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Revealed only once loading completes.
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
