/*
 * Shows a web page in a TouchyWebView inside a fragment, with a spinner while the page loads and a
 * wifi icon when loading fails. onCreateView inflates the layout, sets a PageLoadClient for errors
 * and page finishes, sets a WebChromeClient for progress, and starts the load. PageLoadClient
 * shares loadFailed between its two callbacks: an error sets it and shows the icon, and the next
 * finish leaves the icon visible and clears the flag.
 */
package info.teldano.android.nawrs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;

import info.teldano.R;

public class NewsFragment extends android.support.v4.app.Fragment {

    TouchyWebView webView;
    SpinKitView spinner;
    /**
     * Set by onReceivedError, then read and reset by onPageFinished, so it covers one page load at
     * a time.
     */
    private boolean loadFailed = false;
    private boolean pageLoading = false;
    private ImageView wifiIcon;

    
    @SuppressLint("ResourceType")
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View ll = inflater.inflate(R.layout.calculate, null);

		webView = (TouchyWebView) ll.findViewById(R.id.webView1);
		wifiIcon = (ImageView) ll.findViewById(R.id.wifi);
        webView.setWebViewClient(new PageLoadClient());
        webView.loadUrl("http://chat.example/music.html");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only progress 100 hides the spinner; any lower value, as when a later load
                // starts, shows it again.
                if (newProgress == 100) {
                	spinner.setVisibility(View.GONE);
                }else{
                	spinner.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
		spinner = (SpinKitView) ll.findViewById(R.id.pr);
        return ll;
    }

    public class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!loadFailed) {
	        wifiIcon.setVisibility(View.GONE);
                pageLoading = false;
            }
            // Each load starts unfailed, so a later good load hides the icon again.
            loadFailed = false;
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
 	    // Shown here and left visible by onPageFinished until a load finishes with no error.
 	    wifiIcon.setVisibility(View.VISIBLE);
            loadFailed = true;
            Toast.makeText(getActivity(), "لا يمكن الاتصال حاليا", Toast.LENGTH_SHORT).show();
        }
    }


    
}
