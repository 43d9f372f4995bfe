/*
 * Loads a chat picture on a worker thread from
 * NotificationService.chatHeadService.setChatHeadDrawable and sets it on the given view. The
 * result is posted once more to the main looper, and a null view is skipped.
 */
package net.ralvivan.directchat.Adapters;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import net.ralvivan.directchat.NotificationService;

public class setDrawable extends AsyncTask<String, Void, Drawable> {
	
	ImageView imageView;
	
	public setDrawable(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Drawable doInBackground(String... params) {
			
		// execute must pass at least two strings.
		return NotificationService.chatHeadService.setChatHeadDrawable(params[0], params[1]);
	}
	
	@Override
	protected void onPostExecute(final Drawable drawable) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (imageView != null)
					imageView.setImageDrawable(drawable);
			}
		});

	}

}
