/*
 * Adds a parallax to gallery swipes: on pages within one page width of the centre, the image and
 * caption shift in opposite directions in proportion to the offset, each by up to a fifth of the
 * page width.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.evsanor.pressreader.android.ViewIds;

class DepthPageTransformer implements ViewPager.PageTransformer {
    
    @Override
    public void transformPage(View page, float position) {
        
        if (Math.abs(position) <= 1) {
        	applyTranslation(page, position, position > 0);
        }
    }
    
    private void applyTranslation(View page, float position, boolean forward) {
		// At position 0.5 on a 1000 px page, the image shifts by -100 and the caption by +100.
		int pageWidth = page.getWidth();
		if (forward) {
			page.findViewById(ViewIds.image).setTranslationX(-position * (pageWidth / 5f));
			page.findViewById(ViewIds.caption).setTranslationX(position * (pageWidth / 5f));
		} else {
			page.findViewById(ViewIds.image).setTranslationX(-position * (pageWidth / 5f));
			page.findViewById(ViewIds.caption).setTranslationX(position * (pageWidth / 5f));
		}
	}
}
