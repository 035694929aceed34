/*
 * Shared constants for the app; the class is abstract so it serves only as a holder.
 */
package net.dorrilin.common;

public abstract class Constants {
	public static final int CHILD_LOADING = 0;
	public static final int CHILD_CONTENT = 1;
	
	public static final String BOUNDARY = "---------------------------14737809831466499882746641449";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String COMM_AUTH_TOKEN = "YOUR_COMM_AUTH_TOKEN";
	
	// View opts
	public static int one_line_row_height = (int) PLApplication.getContext().getResources().getDimension(R.dimen.one_line_row_height);
	/**
	 * Read from dimension resources when the class first loads, which needs PLApplication's
	 * context ready; getDimension gives float pixels, and the cast truncates 48.75 to 48.
	 */
	public static int card_image_height = (int) PLApplication.getContext().getResources().getDimension(R.dimen.card_image_height);
	public static int three_line_row_height = (int) PLApplication.getContext().getResources().getDimension(R.dimen.three_line_row_height);
	public static int profile_picture_size = (int) PLApplication.getContext().getResources().getDimension(R.dimen.profile_picture_size);
	
	// Intent Keys
	public static final String KEY_DETAIL = "key_detail";
	/**
	 * Keys for intent extras.
	 */
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_TYPE = "key_type";
	public static final String KEY_SUBTITLE = "key_subtitle";
	
	// Broadcast actions
	public static final String BROADCAST_ACCOUNT_CHANGED = "BROADCAST_ACCOUNT_CHANGED";
	public static final String BROADCAST_CHANGE_DISTRICT = "BROADCAST_CHANGE_DISTRICT";
	/**
	 * Unlike its neighbours the action string lacks the BROADCAST_ prefix, so receivers must use
	 * this constant.
	 */
	public static final String BROADCAST_LOAD_FINISHED = "LOAD_FINISHED";
	public static final String BROADCAST_LOG_OUT = "BROADCAST_LOG_OUT";
	/**
	 * ChooseDistrictBase listens for this to close itself after a login.
	 */
	public static final String BROADCAST_LOG_IN = "BROADCAST_LOG_IN";
	public static final String BROADCAST_MY_EVENTS_CHANGED = "BROADCAST_MY_EVENTS_CHANGED";
}
