/*
 * Downloads the image at the URL given in the "imageUrl" intent extra and shows it full-screen.
 * onCreate loads the layout, reads the extra, wires the close button through init, then calls
 * show, which opens a progress dialog and starts a download thread. That thread decodes the stream
 * into the shared bitmap field and posts message 1. The handler then sets the bitmap on imageView,
 * locks the screen orientation to the bitmap's shape, stretches the view through makeView and
 * dismisses the dialog.
 */
package org.gartalor.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.dorrivel.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 显示大图
 *
 */

public class ShowImageActivity extends Activity
{
	private String imageUrl = null;
	private ImageView imageView;
	private ImageView closeImageView;
	ZoomControls controls;
	private Bitmap bitmap = null;
	ProgressDialog dialog = null;
	RelativeLayout relativelayout = null;
	RelativeLayout.LayoutParams params = null;
	int sizeW = -1;
	int sizeH = -1;

	/**
	 * Message 1 is only sent after the download thread has stored a non-null bitmap, so getWidth
	 * and getHeight in case 1 never see null.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1 :
					imageView.setImageBitmap(bitmap);
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					// A 1024x768 bitmap gives landscape, while 768x1024 gives portrait; a square
					// one such as 500x500 also gives portrait, since equal sides fall to the else
					// branch.
					if (w > h)
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} 
					else
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					makeView();
					dialog.dismiss();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.show);
		imageUrl = getIntent().getStringExtra("imageUrl");
		init();
		show();
		relativelayout = new RelativeLayout(this);
	}

	public void init()
	{
		imageView = this.findViewById(R.id.image_view12);
		closeImageView = this.findViewById(R.id.close_image12);
		closeImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
		    }
		});
	}
	public void show()
	{
		// This dialog is indeterminate and cancelable. Handling message 1 dismisses it, and so does
		// a failed download.
		dialog = ProgressDialog.show(this, "", "下载数据，请稍等 …", true, true);
		// The download runs on its own thread; message 1 hands the image to the thread that
		// created handler, which is the thread running onCreate.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					URL url = new URL(imageUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream input = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(input);
					input.close();
					conn.disconnect();
					// decodeStream returns null for data it cannot decode; throwing here sends
					// that case to the IOException handler, so no message is ever posted with a
					// null bitmap.
					if (bitmap == null)
					{
						throw new IOException("not an image: " + imageUrl);
					}
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					dialog.dismiss();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					dialog.dismiss();
				}
			}
		}).start();
	}

	public View makeView()
	{
		imageView.setBackgroundColor(Color.BLACK);
		// FIT_XY scales width and height separately, so the bitmap fills the view without keeping
		// its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}
}
