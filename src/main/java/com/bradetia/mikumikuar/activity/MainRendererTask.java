/*
 * Message carrying a task code and optional payload for doTasks.
 */
package com.bradetia.mikumikuar.activity;

class MainRendererTask {
	public MainRendererTask(){}
	public MainRendererTask(int what, Object obj){
		this.what = what;
		this.obj = obj;
	}
	public int what;
	public Object obj;
}
