/*
 * Carries one comment's ids, author details, mention, time and message text, parsed from a
 * JSONObject by the package-private fromJson.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

// 评论
public final class Comment implements Serializable {
	public long commentId;
	public long postId;
	public long forumId;
	public String uid;
	public String author;
	public long authorId;
	public String authorImg;
	public long at;
	public String atAuthor;
	public long time;
	public String msg;

	/**
	 * Reads lowercase keys such as commentid and atauthor into camelCase fields; opt getters give
	 * 0 or an empty string for absent keys, so a failure such as a null object is what reaches the
	 * catch, which logs under the Post tag and returns null.
	 */
	static Comment fromJson(JSONObject object) {
		Comment comment = null;
		try {
			comment = new Comment();
			comment.commentId = object.optLong("commentid");
			comment.forumId = object.optLong("forumid");
			comment.postId = object.optLong("postid");
			comment.uid = object.optString("uid");
			comment.author = object.optString("author");
			comment.authorId = object.optLong("authorid");
			comment.authorImg = object.optString("authorimg");
			comment.at = object.optLong("at");
			comment.atAuthor = object.optString("atauthor");
			comment.time = object.optLong("time");
			comment.msg = object.optString("msg");
		} catch (Exception e) {
			Log.e("Post", "fromJson exception:", e);
			return null;
		}
		return comment;
	}
}
