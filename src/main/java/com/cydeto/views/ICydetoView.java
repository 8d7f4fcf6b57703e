/*
 * Two callbacks: one takes a url string, one a frame string.
 */
package com.cydeto.views;

public interface ICydetoView {
	void CouponClicked(String url);

	void VotedOnFrame(String frame);
}
