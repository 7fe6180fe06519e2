/*
 * Maps the four colour codes, RED, BLUE, ORANGE and PURPLE, to an RGB colour, an arrow drawable
 * and a conversation badge drawable; any other code yields 0.
 */
package com.calnoza.android.util;

import android.graphics.Color;

import com.calnoza.android.R;

public class ColorPicker {

	public final static int RED = 0;
	public final static int BLUE = 1;
	public final static int ORANGE = 2;
	public final static int PURPLE = 3;
	
	/**
	 * Returns a packed opaque ARGB int; for an unknown code the 0 result is fully transparent
	 * black.
	 */
	public static int getColor(int color_num) {
		int color = 0;
		switch (color_num) {
		case RED:
			color = (Color.rgb(241,109,151));
			break;
		case BLUE:
			color = (Color.rgb(15,180,227));
			break;
		case ORANGE:
			color = (Color.rgb(250,168,80));
			break;
		case PURPLE:
			color = (Color.rgb(179,125,221));
			break;

		default:
			break;
		}

		return color;
	}

	/**
	 * The switch unboxes the Integer, so a null code throws NullPointerException; an unknown code
	 * returns 0, which is not a valid resource id.
	 */
	public static int getArrowBitmapResource(Integer color) {
		int arrowDirectionId=0;
		switch (color) {
		case RED:
			arrowDirectionId = R.drawable.arrow_red_recive_slip;
			break;
		case BLUE:
			arrowDirectionId = R.drawable.arrow_receive_slip;
			break;
		case ORANGE:
			arrowDirectionId = R.drawable.arrow_orange_recive_slip;
			break;
		case PURPLE:
			arrowDirectionId = R.drawable.arrow_purple_recive_slip;
			break;
		default:
			break;
		}
		return arrowDirectionId;
	}
	
	/**
	 * Uses the same codes and the same 0 fallback as getArrowBitmapResource.
	 */
	public static int getBadgeByColor(Integer color) {
		
		int badgeIcon = 0;
		switch (color) {
		case RED:
			badgeIcon = R.drawable.red_badge_conversation;
			break;
		case BLUE:
			badgeIcon = R.drawable.blue_badge_conversation;
			break;
		case ORANGE:
			badgeIcon = R.drawable.orange_badge_conversation;
			break;
		case PURPLE:
			badgeIcon = R.drawable.purple_badge_conversation;
			break;
		default:
			break;
		}
		
		return badgeIcon;
	}
}
