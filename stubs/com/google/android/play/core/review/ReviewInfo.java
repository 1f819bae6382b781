/* Stands in for ReviewInfo of Play's in-app review library: the grant of one review flow, from requestReviewFlow. */
package com.google.android.play.core.review;

public class ReviewInfo {
}
