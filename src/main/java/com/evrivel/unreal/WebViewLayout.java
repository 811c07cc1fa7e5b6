/*
 * Positions a control's web view and optional close button from the control's stored rectangle,
 * ignoring the bounds the parent passes.
 */
package com.evrivel.unreal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class WebViewLayout extends ViewGroup {

	private WebViewControl control;

	public WebViewLayout(Context context, WebViewControl webViewControl) {
		super(context);
		control = webViewControl;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		control.webView.layout(control.curX, control.curY, control.curX+control.curW, control.curY+control.curH);
		// The close button gets the same rectangle; curX 10 and curW 200 span 10 to 210.
		if (control.closeButton != null) {
			control.closeButton.layout(control.curX, control.curY, control.curX+control.curW, control.curY+control.curH);
		}
	}
}
