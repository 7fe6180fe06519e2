/*
 * Compares the User behind each row, checking in-app state first and then whether the image id is
 * nonzero. It falls back to the rows' own pen names only when both users tie on both checks.
 */
package com.calnoza.android.util;

import com.calnoza.android.api.response.objects.UserSlipRow;
import com.calnoza.android.content.User;

import java.util.Comparator;

/**
 * Slip-row comparator: in-app users first, then users with an image, then by pen name.
 */
class SlipRowUsersComparator implements Comparator<UserSlipRow> {
    @Override public int compare(UserSlipRow row1, UserSlipRow row2) {
        User user1 = row1.getUser();
        User user2 = row2.getUser();
        // Two in-app users that both have image id 0 tie on both checks, so they are ordered by
        // pen name.
        return user1.isInApp() && !user2.isInApp() ? -1 :
                !user1.isInApp() && user2.isInApp() ? 1 :
                        user1.getImageId() != 0 && user2.getImageId() == 0 ? -1 :
                                user2.getImageId() != 0 && user1.getImageId() == 0 ? 1 :
                                        row1.getPenName().compareTo(row2.getPenName());

    }
}
