package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens' header, inflated from their layout: fit="width", target the root, widthRatio 0.5. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private static View header(View root, int width, int height) {
		root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return root.findViewById(R.id.header);
	}

	private static View inflate() {
		return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio, null);
	}

	@Test
	public void fitsTheWidthToTheDrawablesRatio() {
		// No layout params on the root: the ancestor cap finds no size and leaves the width alone.
		View header = header(inflate(), 400, 800);
		assertEquals(400, header.getMeasuredWidth());
		assertEquals(200, header.getMeasuredHeight());
	}

	@Test
	public void capsTheWidthAtTheTargetsRatio() {
		View root = inflate();
		root.setLayoutParams(new LinearLayout.LayoutParams(400, 800));
		View header = header(root, 400, 800);
		assertEquals(100, header.getMeasuredHeight());
	}
}
