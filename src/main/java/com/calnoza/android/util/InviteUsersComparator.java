/*
 * Sorts in-app users first, then users with a photo id other than 0, then by pen name with
 * case-sensitive String order.
 */
package com.calnoza.android.util;

import com.calnoza.android.content.User;

import java.util.Comparator;

class InviteUsersComparator implements Comparator<User> {

		@Override
		public int compare(User user1, User user2) {
			int result = -1;
			
			if (user1.isInApp() && !user2.isInApp()) {
				result = -1;
				
			} else if (!user1.isInApp() && user2.isInApp()) {
				result = 1;
			} else if (user1.getImageId() != 0 && user2.getImageId() == 0){
				result = -1;
			} else if (user2.getImageId() != 0 && user1.getImageId() == 0){
				result = 1;
			} else {
				result = user1.getPenName().compareTo(user2.getPenName());
			}
			
			return result;
		}
	}
