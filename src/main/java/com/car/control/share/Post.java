/*
 * Holds one forum post as read from the server's JSON, together with its attachments and comments,
 * and is Serializable so it can be passed around whole. fromJson maps the server's short keys onto
 * the fields and treats missing values as defaults. A malformed entry in either array makes the
 * whole parse fail.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 论坛文章
public final class Post implements Serializable {
	public int id;
	public String userId;
	public String author;
	public String avatarUrl;
	public String subject;
	public int viewCount;
	public int commentCount;
	public int upCount;
	public int time;
	public String location;
	public String thumbnailUrl;
	/**
	 * These lists start empty, so a post without these arrays still has usable lists.
	 */
	public List<Attachment> attachments = new ArrayList<Attachment>();
	public List<Comment> comments = new ArrayList<Comment>();

	/**
	 * Returns null when object is null or an attachment or comment can't be read; missing keys
	 * leave the numbers at 0 and the strings empty.
	 */
	public static Post fromJson(JSONObject object) {
		Post post = null;
		try {
			post = new Post();
			// A null object throws at the first optInt and lands in the catch, which returns null.
			post.id = object.optInt("postid");
			post.userId = object.optString("uid");
			post.author = object.optString("author");
			post.avatarUrl = object.optString("authorimg");
			post.subject = object.optString("subject");
			post.viewCount = object.optInt("views");
			post.commentCount = object.optInt("commentcount");
			post.upCount = object.optInt("upcount");
			post.time = object.optInt("time");
			post.location = object.optString("location");
			post.thumbnailUrl = object.optString("thumbnail");
			JSONArray array = object.optJSONArray("attachments");
			// optJSONArray gives null when the key is missing or not an array, which skips the
			// loop.
			for (int i = 0; array != null && i < array.length(); i++) {
				// getJSONObject throws when an element is not an object, and that makes fromJson
				// return null.
				post.attachments.add(Attachment.fromJson(array.getJSONObject(i)));
			}
			array = object.optJSONArray("comments");
			for (int i = 0; array != null && i < array.length(); i++) {
				post.comments.add(Comment.fromJson(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			Log.e("Post", "fromJson exception:", e);
			return null;
		}
		return post;
	}
}
