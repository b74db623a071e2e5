/*
 * Scores synthetic images with Nfiq's private getNfiq, and checks that the public iGetNfiqValue
 * refuses under an unlicensed Setup.
 */
package com.jalravik.nfiqscore;

import static org.junit.Assert.assertEquals;

import com.evdetra.api.Setup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class NfiqTest {

	/** A 256x400 raw image: stripes of the two grey levels. */
	private static byte[] stripes(int dark, int light) {
		byte[] raw = new byte[12 + 256 * 400];
		for (int i = 12; i < raw.length; i++) {
			// Bands of 4 rows alternate between the two levels: row = (i - 12) / 256, so rows 0 to
			// 3 are dark and rows 4 to 7 are light.
			raw[i] = (byte) ((i - 12) / 256 / 4 % 2 == 0 ? dark : light);
		}
		return raw;
	}

	@Test
	public void contrastScoresBetterAndThePublicCallIsRefusedWithoutALicence() throws Exception {
		Nfiq nfiq = new Nfiq(RuntimeEnvironment.getApplication(), new Setup());
		Method score = Nfiq.class.getDeclaredMethod("getNfiq", byte[].class, int.class, int.class, int.class, int.class);
		score.setAccessible(true);
		// Strong contrast scores 1 and weak contrast scores 5, so a lower score is better.
		assertEquals(1, score.invoke(nfiq, stripes(20, 230), 256, 400, 8, 500));
		assertEquals(5, score.invoke(nfiq, stripes(120, 130), 256, 400, 8, 500));

		// The same high-contrast image gives -14 through the public call without a licence.
		assertEquals(-14, nfiq.iGetNfiqValue(stripes(20, 230), 256, 400));
	}
}
