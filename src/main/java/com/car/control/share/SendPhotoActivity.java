/*
 * Lets a user post photos shared into the app through an ACTION_SEND or ACTION_SEND_MULTIPLE
 * intent. handleIntent fills photoList, which feeds a thumbnail grid and a swipeable full-screen
 * viewer. The viewer gets bitmaps from loadThumbnail: bitmapCache is filled by DecodeTask on
 * decodeThread, and cache misses fall back to ThumbnailLoader thumbnails. EXIF GPS data in each
 * file is reverse-geocoded into a list of nearby places that sets the post's location. The send
 * button builds an UploadRequest for PhotoUploader, whose callbacks drive the progress dialog and,
 * on success, an optional WeChat share before the activity finishes.
 */
package com.car.control.share;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.CoordinateConverter.CoordType;
import com.car.common.ThumbnailLoader;
import com.car.common.ThumbnailLoader.ThumbnailListener;
import com.car.common.util.DecodeThread;
import com.car.common.util.FileTypes;
import com.car.common.util.Task;
import com.car.common.util.TaskMatcher;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.browser.FileGridView;
import com.car.control.browser.ImageDecoder;
import com.car.control.browser.ImageViewTouchBase;
import com.car.control.browser.PhotoItem;
import com.car.control.cloud.CloudManager;
import com.car.control.cloud.CloudManager.UserInfo;
import com.car.control.share.PhotoUploader.UploadItem;
import com.car.control.share.PhotoUploader.UploadListener;
import com.car.control.share.PhotoUploader.UploadRequest;
import com.car.control.util.LruCache;
import com.car.control.wxapi.WXManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ThumbnailLoader, PhotoUploader and GeoCoder all report back through this instance; onCreate
 * registers it with the first and third, and onDestroy unregisters the thumbnail listener and
 * destroys the geocoder.
 */
public class SendPhotoActivity extends BaseActivity implements 
			ThumbnailListener, 
			UploadListener, OnGetGeoCoderResultListener {  
	private static final String TAG = "Car_SendPhotoActivity";
	
	/**
	 * What codes sent by DecodeTask with the decoded path as obj; the handler acts only on DONE,
	 * so BEGIN passes through unhandled.
	 */
	private static final int MSG_DECODE_BITMAP_BEGIN = 1002;
	private static final int MSG_DECODE_BITMAP_DONE = 1003;
	
	/**
	 * The counter under the text box shows this minus the text length, e.g. 100 typed characters
	 * show 20.
	 */
	private static final int MAX_INPUT_PHOTO_TEXT_COUNT = 120;
	/**
	 * handleIntent stops taking URIs once photoList reaches this size.
	 */
	private static final int MAX_INPUT_PHOTO_COUNT = 9;
	
	/**
	 * Binary units for formatFileSize: 1024, 1024² and 1024³ bytes.
	 */
	private static final long FILE_SIZE_KB = 1024L;
	private static final long FILE_SIZE_MB = 1048576L;
	private static final long FILE_SIZE_GB = 1073741824L;
	
	private View imageContainer;
	private View listContainer;
	private FileGridView gridView;
	private EditText contentEdit;
	private TextView textNumView;
	
	private TextView poiCurrentView;
	private ListView poiListView;
	private PoiAdapter poiAdapter;
	private List<PoiInfo> poiList;
	
	//分页显示
	private ImageViewTouchBase imageView;
	private GestureDetector gestureDetector;
	private int screenWidth, screenHeight;

	//apapter
	private PhotoGridAdapter photoAdapter;
	
	//dates
	private List<PhotoItem> photoList = new ArrayList<PhotoItem>();
	
	//baidu
	private GeoCoder mGeoCoder;
	
	/**
	 * Links each item in the current request to its source photo so upload callbacks can look up
	 * the file size; an entry is removed when its item reports 100.
	 */
	private Map<UploadItem, PhotoItem> uploadMap = new HashMap<UploadItem, PhotoItem>();
	
	/**
	 * Sum of the sizes of all photos in the request, rebuilt by uploadPost; uploadedSize sums the
	 * files already finished.
	 */
	private long totalSize = 0;
	private long uploadedSize = 0;
	
	/**
	 * Position in photoList of the photo in the viewer; showPhoto also loads the photos at
	 * currentIndex - 1 and + 1 as swipe neighbours.
	 */
	private int currentIndex = 0;
	private DecodeThread decodeThread = null;
	/**
	 * Decoded full-size bitmaps keyed by file path, built with a size of 5; BitmapRecycler frees
	 * the bitmaps it drops. Access is synchronized because DecodeTask writes from decodeThread.
	 */
	private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(5);
	/**
	 * Pixel budget passed to ImageDecoder.decodeBitmap; onCreate replaces it with the screen's
	 * pixel count.
	 */
	private int maxPixels = 384000; /* 480*800 */
	private ProgressDialog progressDialog;
	/**
	 * Stays set after a failed upload so the next send tap restarts the same request; it is
	 * cleared only by the dialog's cancel button.
	 */
	private PhotoUploader uploader = null;
	/**
	 * True from the start of an upload until it fails, is cancelled or publishes; while true, send
	 * taps only reopen the dialog.
	 */
	private boolean uploading = false;
	
	//share
	private CheckBox pengyouquanCheck;
	private TextView pengyouquanText;
	public IWXAPI wxApi;
	
	/**
	 * Place name sent with the post, set by reverse geocoding or by a tap in the place list; stays
	 * empty if neither happens.
	 */
	private String location = "";
		
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_photo);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.action_bar));
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				actionBar.setHomeAsUpIndicator(R.drawable.back);
			}
			
			actionBar.setTitle(R.string.back);

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);

			TextView textView = new TextView(this);
			textView.setText(R.string.send_video_title);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					this.getResources().getDimension(R.dimen.title_size));
			actionBar.setCustomView(textView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT, 
					ActionBar.LayoutParams.WRAP_CONTENT, 
					Gravity.CENTER));
			actionBar.setDisplayShowCustomEnabled(true);
		}
		
		// The dialog cannot be dismissed by back or outside taps, so the cancel button is the only
		// exit during an upload. It also clears uploader so the next send builds a fresh request.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
				getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (uploader != null) {
							uploader.cancel();
							uploader = null;
							uploading = false;
							dialog.dismiss();
						}
						
					}
				});
		
		imageContainer = findViewById(R.id.send_photo_image_container);
		listContainer = findViewById(R.id.send_photo_container);
		
		//分隔栏，文件显示
		gridView = (FileGridView) findViewById(R.id.send_photo_gridview);
		photoAdapter = new PhotoGridAdapter(this, photoList);
		gridView.setAdapter(photoAdapter);
		gridView.setOnItemClickListener(new GridItemClickListener());
		ThumbnailLoader.getInstance().addListener(this);

		
		//输入框
		textNumView = (TextView) findViewById(R.id.send_photo_text_num);
		contentEdit = (EditText) findViewById(R.id.send_photo_edittext);
		contentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The hint is cleared while text is present and restored once the box is empty
				// again.
				if ("".equals(s.toString())) {
					contentEdit.setHint(R.string.hint_send_video);
				} else {
					contentEdit.setHint("");
				}
				textNumView.setText((MAX_INPUT_PHOTO_TEXT_COUNT - s.length()) + 
						getString(R.string.msg_input_character_hint));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		//发送按钮
		findViewById(R.id.send_photo_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A second tap during an upload must not start another one; it only brings back a
				// dialog that might have been hidden.
				if (uploading) {
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
					
					return;
				}
				
				// check if content is ready
				if (contentEdit.getText().toString().trim().equals("")) {
					contentEdit.setText("");
					Toast.makeText(SendPhotoActivity.this, 
							getString(R.string.msg_input_say_something), 
							Toast.LENGTH_SHORT).show();
				} else {
					// 判断唯一id是否uploader,没有重新生成
					if (uploader == null) {
						uploadPost();
					} else {
						progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
						uploading = true;
						// Restarts the uploader kept after a failure, with the same photos, text
						// and location it was built with.
						uploader.start(SendPhotoActivity.this);
					}
					
				}
			}
		});
		
		//分页图
		gestureDetector = new GestureDetector(this, new DoubleTapListener());
		imageView = (ImageViewTouchBase) findViewById(R.id.send_photo_image_view);
		imageView.setOnBitmapMoveListener(moveListener);
		// Returning false passes the event on, so the view's own pan and swipe handling still runs
		// after double-tap detection.
		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				gestureDetector.onTouchEvent(e);
				return false;
			}
			
		});
		imageView.init();
		
		pengyouquanCheck = (CheckBox) this.findViewById(R.id.check_pengyouquan);
		pengyouquanText = (TextView) this.findViewById(R.id.check_text_pengyouquan);
		pengyouquanCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pengyouquanText.setTextColor(Color.BLACK);
				} else {
					pengyouquanText.setTextColor(Color.GRAY);
				}
			}
		});
		
		bitmapCache.setRecycleListener(new BitmapRecycler());
		decodeThread = new DecodeThread("CacheDecode");
		decodeThread.start();
		
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// The decode budget becomes one screen's worth of pixels, e.g. 1080 × 1920 = 2,073,600.
		maxPixels = screenWidth * screenHeight;
		
		//baidu
		mGeoCoder = GeoCoder.newInstance();
		mGeoCoder.setOnGetGeoCodeResultListener(this);

		//处理intent
		handleIntent(getIntent());
		
		//wechat
		wxApi = WXAPIFactory.createWXAPI(this, null, true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		
		//poiinfo
		poiCurrentView = (TextView) this.findViewById(R.id.send_photo_poi_current);
		poiListView = (ListView) this.findViewById(R.id.share_photo_poi_list);
		poiList = new ArrayList<PoiInfo>();
		poiAdapter = new PoiAdapter(poiList, SendPhotoActivity.this);
		poiListView.setAdapter(poiAdapter);
		
		// Tapping the location row slides the place list in; a selection or back press hides it
		// again.
		this.findViewById(R.id.send_photo_poi_wrapper).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Animation am = AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.root_cloudview_enter);
				poiListView.startAnimation(am);
				poiListView.setVisibility(View.VISIBLE);
			}
		});
		
		poiListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a place updates the adapter's highlight, the uploaded location and the
				// label together.
				PoiInfo poi = (PoiInfo) poiAdapter.getItem(position);
				poiAdapter.setSelectedName(poi.name);
				
				location = poi.name;
				poiCurrentView.setText(poi.name);
				poiListView.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops callbacks into this finished activity, ends the decode thread and releases the
		// geocoder.
		ThumbnailLoader.getInstance().removeListener(this);
		decodeThread.quit();
		mGeoCoder.destroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		// The grid shows one menu and the viewer another; the delete action belongs to the viewer,
		// and both view switches call invalidateOptionsMenu so this reruns.
		if (listContainer.getVisibility() == View.VISIBLE) {
			getMenuInflater().inflate(R.menu.send_photo, menu);
		} else {
			getMenuInflater().inflate(R.menu.send_photo_detail, menu);
		}
		return true;
	}
	
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) {  
        if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.send_photo_delete) {
			// Refuses to remove the last photo, so a post never has zero photos.
			if (photoList.size() == 1) {
				Log.i(TAG, "mFileList.size() == 1");
				Toast.makeText(this, 
						getString(R.string.msg_input_photo_limit),
						Toast.LENGTH_SHORT).show();
			} else {
				// After removal the viewer steps back one photo. For example, deleting index 2 of
				// 3 shows index 1; deleting index 0 clamps to 0, which now holds the former second
				// photo.
				photoList.remove(currentIndex);
				currentIndex--;
				if (currentIndex < 0) {
					currentIndex = 0;
				}
				showPhoto(currentIndex);
				photoAdapter.notifyDataSetChanged();
			}
		}
          
        return true;  
    }  
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the place list first, then leaves the viewer for the grid, and only finishes
		// the activity from the grid.
		if (poiListView.getVisibility() == View.VISIBLE) {
			poiListView.setVisibility(View.GONE);
		} else if (listContainer.getVisibility() == View.VISIBLE) {
			finish();
		} else {
			imageContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_exit_right));
			listContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_enter_right));
			imageContainer.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
			
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onThumbnailLoaded(String folderPath, String cacheKey, int style,
			Bitmap bitmap) {
		// Reacts only to style 3, the style loadThumbnail requests. The loaded thumbnail's folder
		// is checked against the current, previous and next photo in that order, the first match
		// gets its bitmap refreshed, and the grid is redrawn in every case.
		if (style == 3) {
			if (imageContainer.getVisibility() == View.VISIBLE) {
				int arraySize = 0;
				if (photoList != null) {
					arraySize = photoList.size();
				}
				
				if (currentIndex >= 0 
						&& currentIndex < arraySize
						&& photoList.get(currentIndex).getFolderPath().equals(folderPath)) {
					imageView.setImageBitmapResetBase(loadThumbnail(this, photoList.get(currentIndex), handler), true);
				} else if (currentIndex > 0
							&& currentIndex - 1 < arraySize 
							&& photoList.get(currentIndex - 1).getFolderPath().equals(folderPath)) {
					imageView.setPrevImageBitmap(loadThumbnail(this, photoList.get(currentIndex - 1), handler));
				} else if (currentIndex + 1 < arraySize 
						&& currentIndex + 1 >= 0 
						&& photoList.get(currentIndex + 1).getFolderPath().equals(folderPath)) {
					imageView.setNextImageBitmap(loadThumbnail(this, photoList.get(currentIndex + 1), handler));
				}
				imageView.invalidate();
			}
			photoAdapter.notifyDataSetChanged();
		}
		
	}


	class BitmapRecycler implements LruCache.RecycleListener {

		@Override
		public void onEvict(Object value) {
			try {
				if (value == null) return;
				// The shared default bitmap is stored for every failed decode, so recycling it
				// would break every slot that uses it; other evicted bitmaps are freed at once.
				// Exceptions are swallowed.
				if (value instanceof Bitmap && value != ImageDecoder.defaultBitmap) {
					Bitmap bmp = (Bitmap) value;
					bmp.recycle();
				}
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onUploadProgress(UploadItem item, final int status,
			final int progress, final int postId) {
		Log.i(TAG, "status = " + status);
		Log.i(TAG, "value = " + progress);
		
		// A progress of -1 signals failure whatever the status. The dialog is closed on the main
		// thread, and uploader is kept so a later tap can retry.
		if (progress == -1) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					progressDialog.dismiss();
					Toast.makeText(SendPhotoActivity.this,
							getString(R.string.msg_upload_failed),
							Toast.LENGTH_SHORT).show();
				}
			});
			
			
			uploading = false;
		} else if (status == PhotoUploader.STATUS_CONNECTING) {
			//建立连接
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			});
		} else if (status == PhotoUploader.STATUS_UPLOADING){
			PhotoItem fileItem = uploadMap.get(item);
			if (fileItem != null) {
				// Overall percent counts finished files in full plus the current file's share. For
				// example, a 2,000,000-byte file at 50% adds 1,000,000; with 3,000,000 done out of
				// 8,000,000, the dialog shows 50%.
				float all = progress * fileItem.size / 100f;
				float allProgress = (uploadedSize + all) * 100f / totalSize;
				// At 100 the file moves into uploadedSize and leaves the map, so later callbacks
				// for that item are ignored.
				if (progress == 100) {
					uploadedSize += fileItem.size;
					uploadMap.remove(item);
				}
				progressDialog.setMessage((int)allProgress + "%  " + getString(R.string.msg_upload_processing));
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
			
		} else if (status == PhotoUploader.STATUS_PUBLISHING) {
			progressDialog.setMessage(getString(R.string.msg_publish_processing));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			
			// Publishing at 100 ends the flow: the upload flag is saved, the WeChat share is
			// queued if the box is checked, and the activity finishes.
			if (progress == 100) {
				uploading = false;
				progressDialog.dismiss();
				
				saveUploadFlag(true);
				
				String tipString = getString(R.string.msg_publish_success);
				if (pengyouquanCheck.isChecked()) {
					tipString = getString(R.string.msg_publish_success_wechat);
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							UserInfo user = CloudManager.getUserInfo();
							String description = "";
							Bitmap thumbnailBitmap = null;
							if (photoList != null && photoList.size() > 0) {
								// The share text is "nickname: post text"; the first photo's
								// style-3 thumbnail becomes the share image.
								description = user.nickname + ": " + contentEdit.getText().toString().trim();
								String thumbnailPath = photoList.get(0).getFolderPath();
								String thumbnailKey = photoList.get(0).getPath();
								
								thumbnailBitmap = ThumbnailLoader.getInstance().getThumbnail(thumbnailPath, thumbnailKey, 3);
								shareToWechat(postId, description, thumbnailBitmap);
							}
							
						}
					});
				}
				
				Toast.makeText(this, tipString, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	private void shareToWechat(int postId, String description, Bitmap thumbBitmap) {
        final String CONTENT_URL = "http://cloud.example/share.html?postid=";
        
        // The page link is the share address with the post id appended; the title puts a fixed
        // string before the description.
        String url = CONTENT_URL + postId;
        String title = getString(R.string.post_share_user_title) + description;
        WXManager.getInstance().shareWebPage(true, url, title, description, thumbBitmap);
	}
	
	private void saveUploadFlag(boolean post) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = sp.edit();
        // commit writes synchronously, so the flag is stored before the activity finishes.
        editor.putBoolean("key_car_file_post", post);
        editor.commit();
    }

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		// A single share replaces the list with that one photo. Without a stream URI there is
		// nothing to post, and the activity closes.
		if (action.equals(Intent.ACTION_SEND)) {
			photoList.clear();
			Uri mCurrentUri =  intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Log.i(TAG, "uri = " + mCurrentUri);
			if (mCurrentUri == null) {
				Log.e(TAG, "can not get uri");
				finish();
			} else {
				addPhotoFromUri(mCurrentUri);
			
				if (photoList.size() > 0) {
					showPhoto(0);
				}
				photoAdapter.notifyDataSetChanged();
			}
		} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
			photoList.clear();
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null) {
				for (Uri uri : uris) {
					addPhotoFromUri(uri);
					// The count is checked after each add because files that are not images add
					// nothing. Reaching nine shows a toast and ignores the remaining URIs.
					if (photoList.size() == MAX_INPUT_PHOTO_COUNT) {
						Toast.makeText(this, 
								getString(R.string.msg_input_photo_limit_count9),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
				if (photoList.size() > 0) {
					showPhoto(0);
				}
				photoAdapter.notifyDataSetChanged();
			} else {
				Log.e(TAG, "can not get uris");
				finish();
			}
			
		} else {
			Log.e(TAG, "wrong action, finish");
		}
	}

	private void addPhotoFromUri(Uri mCurrentUri) {
		String scheme = mCurrentUri.getScheme();
		// Only file: URIs are read; URIs with other schemes add no photo and trigger no geocoding.
		if (scheme.compareTo("file") == 0) {
			String fileName = mCurrentUri.getPath();
			Log.i(TAG, "fileName = " + fileName);
			File file = new File(fileName);
			if (file.exists()) {
				PhotoItem fi = new PhotoItem(file.getName(), false);
				fi.sizeText = formatFileSize(file.getPath());
				fi.size = file.length();
				fi.modifiedTime = file.lastModified();
				fi.isDirectory = false;
				// The trailing slash is kept in folderPath; onThumbnailLoaded compares that value
				// with ThumbnailLoader's folder path.
				fi.folderPath = file.getParent() + "/";
				fi.fileType = FileTypes.getFileType(file.getName());
				Log.i(TAG, "fi = " + fi.toString());
				// Only photo files are listed, but EXIF below is read for any existing file
				// path.
				if (fi.fileType == FileTypes.FILE_TYPE_IMAGE) {
					photoList.add(fi);
				}
			}
			
			try {
				ExifInterface exifInterface = new ExifInterface(fileName);
				String latitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
				String longitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
				String coordType = exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
				Log.d(TAG, "latitude:" + latitude + " longitude:" + longitude + " coordType:" + coordType);
				// The parse assumes "deg/1,mm/1,s/10000": the degree numerator, the minute
				// numerator, and the seconds numerator in ten-thousandths of a second. Everything is
				// summed in ten-thousandths of a second.
				if (latitude != null && longitude != null) {
					//convert 
					double latitudeValue = Double.parseDouble(latitude.substring(0, latitude.indexOf("/"))) * 3600 * 10000
							               + Double.parseDouble(latitude.substring(latitude.indexOf(",") + 1, latitude.indexOf("/", latitude.indexOf(",")))) * 60 * 10000
							               + Double.parseDouble(latitude.substring(latitude.lastIndexOf(",") + 1, latitude.lastIndexOf("/")));
					double longitudeValue = Double.parseDouble(longitude.substring(0, longitude.indexOf("/"))) * 3600 * 10000
				             			    + Double.parseDouble(longitude.substring(longitude.indexOf(",") + 1, longitude.indexOf("/", longitude.indexOf(",")))) * 60 * 10000
				             				+ Double.parseDouble(longitude.substring(longitude.lastIndexOf(",") + 1, longitude.lastIndexOf("/")));
					
					LatLng latLng = new LatLng((latitudeValue / 10000) / 3600, (longitudeValue / 10000) / 3600);
					// Coordinates tagged as GPS are converted into Baidu's coordinate system
					// before the lookup; others are used as parsed.
					if ("GPS".equals(coordType)) {
						CoordinateConverter converter  = new CoordinateConverter();
						converter.from(CoordType.GPS);
						converter.coord(latLng);
						latLng = converter.convert();
					}
					
					ReverseGeoCodeOption codeOption = new ReverseGeoCodeOption();
					codeOption.location(latLng);
					// The answer arrives in onGetReverseGeoCodeResult. A multi-photo share queries
					// once for each file with GPS tags, and each result overwrites location.
					mGeoCoder.reverseGeoCode(codeOption);
				}
			} catch (Exception e) {
				// Parse errors and files without EXIF are logged and swallowed, so a photo with
				// bad tags is still listed.
				e.printStackTrace();
			}
		}
	}
	
	private String formatFileSize(String path) {
		File file = new File(path);
		String fileSizeString = "";
		if (file != null && file.isFile()) {
			long fileSize = file.length();
			// The value is truncated to one decimal place, not rounded. For example, 1,572,864
			// bytes is 1.5, "1.5000" is cut at dot index + 2, and the result is "1.5MB". The
			// appended zeros make sure a digit follows the dot. Under 1024 bytes the text is e.g.
			// "512B"; a missing file gives "".
			if (fileSize >= FILE_SIZE_GB) {
				float fileSizeFloat = fileSize / ((float) FILE_SIZE_GB);
				int index = String.valueOf(fileSizeFloat).indexOf(".");
				fileSizeString = fileSizeFloat + "000";
				fileSizeString = fileSizeString.substring(0, index + 2) + "GB";
			} else if (fileSize >= FILE_SIZE_MB) {
				float fileSizeFloat = fileSize / ((float) FILE_SIZE_MB);
				int index = String.valueOf(fileSizeFloat).indexOf(".");
				fileSizeString = fileSizeFloat + "000";
				fileSizeString = fileSizeString.substring(0, index + 2) + "MB";
			} else if (fileSize >= FILE_SIZE_KB) {
				float fileSizeFloat = fileSize / ((float) FILE_SIZE_KB);
				int index = String.valueOf(fileSizeFloat).indexOf(".");
				fileSizeString = fileSizeFloat + "000";
				fileSizeString = fileSizeString.substring(0, index + 2) + "KB";
			} else if (fileSize < FILE_SIZE_KB) {
				fileSizeString = String.valueOf(fileSize) + "B";
			}
		}
		return fileSizeString;
	}
	
	private void showPhoto(int i) {
		Log.i(TAG, "setImageBitmap: index = " + i);
		// An index out of range is logged and leaves the viewer as it is. Otherwise the neighbours
		// are set to null at either end, so nothing is shown past the first or last photo.
		if (i >= 0 && i < photoList.size()) {
			currentIndex = i;
			int arraySize = photoList.size();
			imageView.setImageBitmapResetBase(loadThumbnail(this, photoList.get(currentIndex), handler), true);
			if (currentIndex - 1 >= 0) {
				imageView.setPrevImageBitmap(loadThumbnail(this, photoList.get(currentIndex - 1), handler));
			} else {
				imageView.setPrevImageBitmap(null);
			}
			
			if (currentIndex + 1 < arraySize) {
				imageView.setNextImageBitmap(loadThumbnail(this, photoList.get(currentIndex + 1), handler));
			} else {
				imageView.setNextImageBitmap(null);
			}
			imageView.invalidate();
		} else {
			Log.w(TAG, "setImageBitmap indxe out of arrayindex");
		}
	}
	
	private class DoubleTapListener extends SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.i(TAG, "mImageView.getScale() = " + imageView.getScale());
			// Double tap toggles between normal scale and 2x.
			if (imageView.getScale() == 1.0f){
				imageView.zoomIn(2f, 500f);
			} else {
				imageView.zoomOut(1f, 500f);
			}
			return super.onDoubleTap(e);
		}
	}
	
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DECODE_BITMAP_DONE:
				// obj is the path DecodeTask used as its cache key. Unlike onThumbnailLoaded this
				// matches full paths, and the reload now hits the cache.
				String path = (String)msg.obj;
				int count = 0;
				if (photoList != null) {
					count = photoList.size();
				}
				Log.i(TAG, "path : " + path);
				if (currentIndex >= 0 && currentIndex < count
						&& photoList.get(currentIndex).getPath().equals(path)) {
					imageView.setImageBitmapResetBase(loadThumbnail(SendPhotoActivity.this, photoList.get(currentIndex), handler), true);
				} else if (currentIndex > 0 
						&& currentIndex - 1 < count
						&& photoList.get(currentIndex - 1).getPath().equals(path)) {
					imageView.setPrevImageBitmap(loadThumbnail(SendPhotoActivity.this, photoList.get(currentIndex - 1), handler));
				} else if (currentIndex + 1 < count
						&& currentIndex + 1 >= 0
						&& photoList.get(currentIndex + 1).getPath().equals(path)) {
					imageView.setNextImageBitmap(loadThumbnail(SendPhotoActivity.this, photoList.get(currentIndex + 1), handler));
				}
				imageView.invalidate();
				break;
			}
		}
	};

	/**
	 * Background decode of one photo into bitmapCache; the result is reported to the handler so
	 * the viewer can swap in the full bitmap.
	 */
	private class DecodeTask implements TaskMatcher, Task {

		public boolean cancelled = false;
		
		// resource info
		public PhotoItem photoItem;
		public Handler handler;
		public Context context;
		public String filePath;
		public String cacheKey;

		public DecodeTask(Context context, PhotoItem item, Handler handler) {
			this.photoItem = item;
			this.handler = handler;
			this.context = context;
			this.filePath = item.getPath();
			this.cacheKey = item.getPath();
		}

		@Override
		public boolean accepts(Task task) {
			// Two tasks for the same path count as equal, which is how loadThumbnail avoids
			// queueing a photo twice.
			if (task instanceof DecodeTask) {
				DecodeTask other = (DecodeTask) task;
				if (this.cacheKey.equals(other.cacheKey))
					return true;
			}
			return false;
		}

		@Override
		public void execute() {
			sendStatus(MSG_DECODE_BITMAP_BEGIN);
			int fileType = photoItem.fileType;
			Bitmap bitmap = null;
			if (fileType == FileTypes.FILE_TYPE_IMAGE) {
				bitmap = ImageDecoder.decodeBitmap(-1, maxPixels, filePath);
			}
			if (bitmap == null) {
				// Failed decodes and files that are not images cache the default bitmap instead of
				// null, so later lookups hit the cache and no new task is queued.
				bitmap = ImageDecoder.defaultBitmap;
			}
			// Locks the same object as loadThumbnail, which reads the cache on the main thread
			// while this runs on decodeThread.
			synchronized (bitmapCache) {
				bitmapCache.put(cacheKey, bitmap);
			}
			sendStatus(MSG_DECODE_BITMAP_DONE);
		}

		@Override
		public void cancel() {
			cancelled = true;
		}
		
		private void sendStatus(int what) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = what;
				msg.obj = cacheKey;
				handler.sendMessage(msg);
			}
		}
		
	}

	private Bitmap loadThumbnail(Context context, PhotoItem item, Handler handler) {
		//check cache
		synchronized (bitmapCache) {
			// On a miss, this queues a full decode and returns the ThumbnailLoader thumbnail
			// meanwhile. Files that are not photos get null.
			Bitmap bitmap = bitmapCache.get(item.getPath());
			int fileType = item.fileType;
			
			if (bitmap == null) {
				// no cached bitmap, decode it in the background
				DecodeTask task = new DecodeTask(context, item, handler);
				// The same photo is requested repeatedly as current and as neighbour, so a path
				// already queued is not added again.
				if (decodeThread != null 
						&& !decodeThread.containsTask(task)) {
					decodeThread.addTask(task);
				}
				
				//loading bitmap default
				if (fileType == FileTypes.FILE_TYPE_IMAGE) {
					String filePath = item.getFolderPath();
					String cacheKey = item.getPath();
					bitmap = ThumbnailLoader.getInstance().getThumbnail(filePath, cacheKey, 3);
				} else {
					bitmap = null;
				}
			}
			
			return bitmap;
		}
		
	}
	
	private class GridItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Slides the grid out and the viewer in, opens it on the tapped photo, and switches to
			// the viewer's menu.
			listContainer.setAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.fragment_exit_left));
			imageContainer.setAnimation(AnimationUtils.loadAnimation(SendPhotoActivity.this, R.anim.fragment_enter_left));
			imageContainer.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);
			
			//显示具体内容
			showPhoto(position);
			
			invalidateOptionsMenu();
		}
	}

	private void uploadPost() {
		UserInfo user = CloudManager.getUserInfo();
		// Without a login nothing is built or sent; the user only sees a toast.
		if (!user.isLoggedIn()) {
			Toast.makeText(this,
					getString(R.string.msg_operation_need_login),
					Toast.LENGTH_SHORT).show();
			uploading = false;
			return;
		}
		
		final String userId = user.userId;
		// Posted to the handler so the request is built and started on the main thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				uploading = true;
				
				progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				
				UploadRequest uploadRequest = new UploadRequest();
				uploadRequest.type = 1;
				uploadRequest.userId = userId;
				uploadRequest.content = contentEdit.getText().toString().trim();
				uploadRequest.location = location;
				// Resets the progress bookkeeping. Each photo becomes one UploadItem, is mapped
				// back to its PhotoItem, and adds its size to totalSize.
				uploadMap.clear();
				totalSize = 0;
				uploadedSize = 0;
				for (PhotoItem fi : photoList) {
					UploadItem item = new UploadItem();
					item.path = fi.getPath();
					item.type = 1;
					
					uploadRequest.items.add(item);
					uploadMap.put(item, fi);
					totalSize += fi.size;
				}
				
				// Kept in the field so the cancel button can stop it and a later send can restart
				// it.
				uploader = new PhotoUploader(uploadRequest);
				uploader.start(SendPhotoActivity.this);
			}
		});
	}
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Missing or failed results keep the current location unchanged.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Log.d(TAG, "Can not get the detail of this address from exif");
			return;
		}
		
		poiList = result.getPoiList();
		ReverseGeoCodeResult.AddressComponent sugAddr = result.getAddressDetail();
		
		if (sugAddr != null) {
			// A place built from the city and province is added at the top of the result list,
			// when the list exists.
			PoiInfo sugPoi = new PoiInfo();    
			sugPoi.name = sugAddr.city;
			sugPoi.address = sugAddr.province;
			
			if (poiList != null) {
				poiList.add(0, sugPoi);
			}
		}
		
		if (poiList != null) {
			poiAdapter.setData(poiList);
			poiAdapter.setSelectedName(result.getPoiList().get(0).name);
		}

		// The label uses the first place name when the result has places and falls back to the
		// full address otherwise; the same value becomes the uploaded location.
		String address = "";
		if (result.getPoiList() != null 
				&& result.getPoiList().get(0) != null) {
			address = result.getPoiList().get(0).name;
		} else {
			address = result.getAddress();
		}
		
		Log.d(TAG, "address:" + result.getAddress() + " title:" + address);
		location = address;
		poiCurrentView.setText(address);
	}
	
	private ImageViewTouchBase.BitmapMoveListener moveListener = new ImageViewTouchBase.BitmapMoveListener() {
		
		@Override
		public void onMovePrevious(ImageViewTouchBase imageView) {
			// Swipes past either end do nothing; valid ones move currentIndex and reload that
			// photo and its neighbours.
			if (currentIndex > 0) {
				currentIndex--;
				showPhoto(currentIndex);
			}
		}
		
		@Override
		public void onMoveNext(ImageViewTouchBase imageView) {
			if (currentIndex + 1 < photoList.size()) {
				currentIndex++;
				showPhoto(currentIndex);
			}
		}
	};
	
}
