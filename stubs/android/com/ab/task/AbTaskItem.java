/*
 * Stand-in for the task item of the com.ab Android library (served by no registry):
 * one unit of work for AbTaskQueue, carried by its listener.
 */
package com.ab.task;

public class AbTaskItem {

	public AbTaskListener listener;
}
