package ru.jalnenor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import ru.jalnenor.supporttool.R;

/**
 * Вспомогательный экран: показывает HTML-текст из параметра Html или страницу по адресу Url.
 */
public class HTMLActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html);
		WebView view = (WebView) findViewById(R.id.v_html);
		if (getIntent().hasExtra("Html"))
		{
			view.loadDataWithBaseURL(null, getIntent().getStringExtra("Html"), "text/html", "UTF-8", null);
		}
		else if (getIntent().hasExtra("Url"))
		{
			view.loadUrl(getIntent().getStringExtra("Url"));
		}
	}
}
