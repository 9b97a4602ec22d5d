/*
 * Single-method callback contract for a unit of ad work run through execute().
 */
package com.tormevex.video;

public interface AdTask {
	void execute();
}
