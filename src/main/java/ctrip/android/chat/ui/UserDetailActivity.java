/*
 * Shows a user detail layout without a window title and closes when its title text is tapped.
 */
package ctrip.android.chat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ctrip.android.chat.R;

public class UserDetailActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_user_detail);
		findViewById(R.id.chat_user_chat_title_text).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserDetailActivity.this.finish();
			}
		});
	}
	
	
}
