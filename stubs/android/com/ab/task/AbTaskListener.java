/*
 * Stand-in for the task listener of the com.ab Android library (served by no registry):
 * get() does the work off the main thread, update() then shows its result on the main thread.
 */
package com.ab.task;

public interface AbTaskListener {

	void get();

	void update();
}
