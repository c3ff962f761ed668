/*
 * Feeds the forum post list: it holds an ordered list of Post objects and binds each one into a
 * reusable row view. A row is either an embedded web page or a thumbnail card with author, counts,
 * relative post time, a share action and, for the owner, a delete action. Click listeners are
 * attached once per inflated row and read the row's current position from view tags that every
 * bind refreshes. Share and open actions go through the CarLifeView host, delete goes through a
 * confirmation dialog to PostManager, and links tapped inside the web page open in an external
 * viewer.
 */
package com.car.control.carlife;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.car.control.R;
import com.car.control.cloud.CloudManager;
import com.car.control.share.Attachment;
import com.car.control.share.Post;
import com.car.control.share.PostManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * PostView 文章item的适配器
 */
public class PostAdapter extends BaseAdapter {
	private static final String TAG = PostAdapter.class.getSimpleName();
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Backing list; its order is the display order, and getCount, getItem and every click handler
	 * index into it by position.
	 */
	private ArrayList<Post> posts = new ArrayList<Post>();
	/**
	 * Kept as a field rather than a local, so its value persists from one getView call to the
	 * next.
	 */
	private String imageUrl = "";
	private CarLifeView carLifeView; 
	private ShareView shareView;
	private PostManager postManager; 
	/**
	 * Captured once in the constructor; the delete check in getView compares against this copy,
	 * while the share click asks CloudManager for fresh user info each time.
	 */
	private CloudManager.UserInfo userInfo;

	public PostAdapter(Context context, PostManager postManager, CarLifeView carLifeView) {
		this.context = context;
		this.curCarLifeView = carLifeView;
		this.inflater = LayoutInflater.from(this.context);
		this.postManager = postManager;
		userInfo = CloudManager.getUserInfo();    //获取用户信息
	}

	public int getCount() {
		return posts.size();
	}

	public Object getItem(int position) {
		return posts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void setShareView(ShareView v) {
		shareView = v;
	}
	/**
	 * Host used by the share and open listeners; the constructor sets it and setCurCarLifeView can
	 * replace it later.
	 */
	private CarLifeView curCarLifeView = null;
	public void setCurCarLifeView(CarLifeView v){
		curCarLifeView = v;
	}
	/**
	 * Renders any drawable into a new bitmap at its intrinsic size, keeping alpha (ARGB_8888)
	 * unless the drawable reports itself opaque, in which case RGB_565 halves the memory.
	 * Bitmap.createBitmap rejects non-positive sizes, so the drawable needs a positive intrinsic
	 * width and height.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
	/**
	 * Row views are recycled: a new one builds its ViewHolder and listeners, while a reused one
	 * only gets its position tags updated. Everything after that rebinds the content for the
	 * current post.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		Post post = posts.get(position);
		final PostAdapter.ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.forum_postitem, null);
			viewHolder = new PostAdapter.ViewHolder();
			viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			viewHolder.videoFlag = (ImageView) convertView.findViewById(R.id.post_video_flag);
			viewHolder.authorImage = (ImageView) convertView.findViewById(R.id.authorimg);
			viewHolder.author = (TextView) convertView.findViewById(R.id.author);
			viewHolder.subject = (TextView) convertView.findViewById(R.id.subject);
			viewHolder.views = (TextView) convertView.findViewById(R.id.views);
			viewHolder.location = (TextView) convertView.findViewById(R.id.location);
			viewHolder.shareImage = (ImageView) convertView.findViewById(R.id.image_share);
			viewHolder.share = (TextView) convertView.findViewById(R.id.share);
			viewHolder.postTime = (TextView) convertView.findViewById(R.id.posttime);
			viewHolder.comment = (TextView) convertView.findViewById(R.id.comment);
			viewHolder.upVote = (TextView) convertView.findViewById(R.id.postup);
			viewHolder.postContainer = convertView.findViewById(R.id.post_container);
			viewHolder.webviewContainer = convertView.findViewById(R.id.webview_container);
			viewHolder.webView = (WebView) convertView.findViewById(R.id.post_webview);
			convertView.setTag(viewHolder);
			// 用tag记录当前item的位置，点击时取出
            convertView.setTag(R.id.image_share, position);
            convertView.setTag(R.id.thumbnail, position);
            final ImageView shareImage =(ImageView) convertView.findViewById(R.id.image_share);
            final TextView shareText =  (TextView) convertView.findViewById(R.id.share);
            // One listener is shared by the share icon and its label; params[0] is used as the
            // index into posts.
            TagClickListener shareListener = new TagClickListener(convertView, R.id.image_share) {

                @Override
                public void onTagClick(View v, int... params) {
                	if (!CloudManager.getUserInfo().isLoggedIn()) {
                		Toast.makeText(context, context.getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
    					return;
                	}
                	Post mPost = posts.get(params[0]);
                	if (mPost != null && mPost.attachments != null && mPost.attachments.size() > 0) {
                		// The bitmap for the share message is taken from what the thumbnail
                		// currently shows, which may still be the placeholder if loading has not
                		// finished.
                		Drawable drawable = viewHolder.thumbnail.getDrawable();
                		Bitmap bmp ;
                		if (drawable instanceof BitmapDrawable) {
                			bmp = ((BitmapDrawable) drawable).getBitmap();
                		}else if (drawable instanceof LayerDrawable ) {
                			LayerDrawable layerDrawable = (LayerDrawable)drawable;
                			// Draws every layer into one ARGB bitmap at the stack's intrinsic
                			// size, so the combined image is shared rather than a single layer.
                			bmp = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(),
                				Bitmap.Config.ARGB_8888);
                			layerDrawable.setBounds(0, 0, layerDrawable.getIntrinsicWidth(),layerDrawable.getIntrinsicHeight());
                			layerDrawable.draw(new Canvas(bmp));
                		}else {
                			bmp = drawableToBitmap(drawable);
                		}
                		if(shareView != null){
    						shareView.setShareMsg(mPost,bmp);
    						shareView.setVisibility(View.VISIBLE);
    						// The share panel becomes the host's current page, so back
    						// closes it.
    						curCarLifeView.setCurPagerView(shareView);
                		}
    				} else {
    					Log.e(TAG,"no attachment");
    				}
                }
            };
            shareImage.setOnClickListener(shareListener);
            shareText.setOnClickListener(shareListener);
            
            TagClickListener viewListener = new  TagClickListener(convertView, R.id.image_share) {

                @Override
                public void onTagClick(View v, int... params) {
                	curCarLifeView.openPost(params[0]);
                }
            };
            viewHolder.thumbnail.setOnClickListener(viewListener);
		} else {
			viewHolder = (PostAdapter.ViewHolder) convertView.getTag();
            convertView.setTag(R.id.image_share, position);
            convertView.setTag(R.id.thumbnail, position);
		}
		// Every post needs at least one attachment, because only the first one decides how the row
		// is shown.
		Attachment attachment = post.attachments.get(0);
		int type = attachment.type;
		// 3: 网页, 2: 图片, 1: 视频
		if(type == 3) {
			viewHolder.postContainer.setVisibility(View.GONE);
			viewHolder.webviewContainer.setVisibility(View.VISIBLE);
			// The settings, client and URL are applied on each bind, so a recycled web row reloads
			// the page for its new position.
			WebSettings settings = viewHolder.webView.getSettings();  
	        settings.setSaveFormData(false);  
	        settings.setSupportZoom(false);  
	        settings.setJavaScriptEnabled(true);
	        viewHolder.webView.setWebViewClient(new PostWebViewClient());
	        viewHolder.webView.loadUrl(attachment.url);
		} else {
			viewHolder.postContainer.setVisibility(View.VISIBLE);
			viewHolder.webviewContainer.setVisibility(View.GONE);
			viewHolder.author.setText(post.author);
			viewHolder.subject.setText(post.subject);
			viewHolder.views.setText(String.valueOf(post.viewCount)+context.getString(R.string.post_image_video_view));
			viewHolder.comment.setText(String.format(context.getString(R.string.post_image_video_comment), post.commentCount) );
			viewHolder.upVote.setText(String.format(context.getString(R.string.post_image_video_up),  post.upCount) );
			
			// The delete controls are looked up on every bind, not held in the ViewHolder, and the
			// delete listener is made fresh each time.
			final ImageView deleteImage =(ImageView) convertView.findViewById(R.id.image_delete);
			final TextView deleteText =  (TextView) convertView.findViewById(R.id.delete);
			// Delete shows only when the post's author id equals the cached user's id; post.userId
			// must not be null here.
			if (post.userId.equals(userInfo.userId)) {
				TagClickListener deleteListener = new TagClickListener(convertView, R.id.image_share) {

	                @Override
	                public void onTagClick(View v, int... params) {
	                	confirmDelete(posts.get(params[0]).id, params[0]);
    				}
                };
				deleteImage.setOnClickListener(deleteListener);
	            deleteText.setOnClickListener(deleteListener);
	            deleteImage.setVisibility(View.VISIBLE);
	            deleteText.setVisibility(View.VISIBLE);
			} else {
				deleteImage.setVisibility(View.GONE);
	            deleteText.setVisibility(View.GONE);
			}
			
			// 按发布时间距今的长短显示时间
			long postPassTime = System.currentTimeMillis()/1000 - post.time; 
			if (postPassTime < 2 * 60) {
				viewHolder.postTime.setText(context.getString(R.string.post_view_time_inside2));
			} else if (postPassTime >= 2 * 60 && postPassTime < 60 * 60) {
				viewHolder.postTime.setText(postPassTime/60+context.getString(R.string.post_view_time_inside60));
			} else if (post.time > TimeBounds.getTodayStart()) {
				viewHolder.postTime.setText(context.getString(R.string.post_view_time_insidetoday) + formatTime(post.time));
			} else if (post.time > TimeBounds.getYesterdayStart()) {
				viewHolder.postTime.setText(context.getString(R.string.post_view_time_insideyesterday) + formatTime(post.time));
			} else {
				viewHolder.postTime.setText(formatDateTime(post.time));
			}
			viewHolder.location.setText(post.location);
			// A non-empty thumbnail URL wins; otherwise image and video posts fall back to the
			// attachment URL itself.
			if (post.thumbnailUrl != null && post.thumbnailUrl.length() > 0)
				imageUrl = post.thumbnailUrl;
			else if (type == 1 || type == 2)
				imageUrl = attachment.url;

			// Glide shows the default thumbnail while loading and on failure, and requests the
			// image at 640x360.
			Glide.with(context).load(imageUrl).placeholder(R.drawable.thumbnail_default).error(R.drawable.thumbnail_default).override(640, 360).into(viewHolder.thumbnail);
			if (type == 1) 
				viewHolder.videoFlag.setVisibility(View.VISIBLE);
			else 
				viewHolder.videoFlag.setVisibility(View.GONE);
			Glide.with(context).load(post.avatarUrl).placeholder(R.drawable.head_img).error(R.drawable.head_img).override(200, 200).into(viewHolder.authorImage);
		}
		return convertView;
	}
	
	/**
	 * Asks before deleting; only the positive button calls PostManager, passing the cached user's
	 * token, the post id and the row position, and cancel simply closes the dialog.
	 */
	public void confirmDelete(final int id, final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.quit_title);
		builder.setMessage(R.string.delete_postitem_confirm);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				postManager.deletePost(userInfo.token, id, position);
			}
		});
		
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	public final class ViewHolder {

		ImageView thumbnail;		// 缩略图
		ImageView videoFlag;
		ImageView authorImage;		// 作者头像
		ImageView shareImage;
		TextView author;			// 作者名
		TextView subject;			// 文章标题
		TextView views;				// 文章浏览量
		TextView location;			// 文章位置
		TextView postTime;			// 文章发布时间
		TextView share;
		TextView comment;
		TextView upVote;
		View postContainer;
		View webviewContainer;
		WebView webView;
	}
	
	/**
	 * Takes epoch seconds (multiplied by 1000 for Date) and formats them as 24-hour HH:mm in the
	 * default time zone.
	 */
	public static String formatTime(long time) {
		SimpleDateFormat smf = new SimpleDateFormat("HH:mm", Locale.US);
		return smf.format(new Date(time*1000));
	}
	
	public static String formatDateTime(long time) {
		SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		return smf.format(new Date(time*1000));
	}
	
	/**
	 * Removes any post with the same id first, so the list never holds it twice, then appends it
	 * or inserts it at atposition. For example, with ids [5,7,9], adding id 7 at 0 gives [7,5,9].
	 * An index past the shrunken list's size makes ArrayList throw.
	 */
	public void addPost(Post post, boolean append, int atposition) {
		removePost(post);
		if (append) {
			posts.add(post);
		} else {
			posts.add(atposition, post);
		}
	}
	
	/**
	 * Matches by id, not by identity, and removes only the first match. Returning right after the
	 * removal means the iterator is never advanced past a changed list.
	 */
	private Post removePost(Post post) {
		Iterator<Post> iterator = posts.iterator();
        while(iterator.hasNext()){
        	Post i = iterator.next();
        	if (i.id == post.id) {
        		posts.remove(i);
        		return i;
        	}
        }
        return null;
	}

	public void clearPosts() {
		posts.clear();
	}
	
	/**
	 * ArrayList.remove(int) returns the removed post and throws if the position is out of range.
	 */
	public Post removePostAt(int position) {
		return posts.remove(position);
	}
	
	class PostWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "shouldOverrideUrlLoading:url = " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;

		}
	}
}
