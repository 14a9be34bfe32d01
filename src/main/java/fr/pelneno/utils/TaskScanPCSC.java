package fr.pelneno.utils;

import java.util.TimerTask;

public class TaskScanPCSC extends TimerTask {

	public TaskScanPCSC() {
	}

	public void run() {
		throw new UnsupportedOperationException();
	}
}
