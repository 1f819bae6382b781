package com.ralnotor.troposphere.views.tropo;

import com.ralnotor.troposphere.utils.Utils;

/**
 * A length from config: "*" (all the space given), "N%" (that share of it) or a fixed size (dp, or a dpx string).
 * getSize() is the px of the last calculateSize().
 */
public class TropoSize {
	private final String spec;
	private int size;

	public TropoSize(String spec) {
		this.spec = spec.trim();
	}

	public int calculateSize(int availablePx) {
		if (spec.equals("*")) size = availablePx;
		else if (spec.endsWith("%")) size = Math.round(availablePx * Float.parseFloat(spec.substring(0, spec.length() - 1)) / 100);
		else size = Utils.dpxString2px(spec);
		return size;
	}

	public int getSize() {
		return size;
	}
}
