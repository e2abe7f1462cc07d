/*
 * Tests whether a URL connection answers within a time limit by connecting on a separate thread
 * and waiting for it with join. The worker reports back through the Observer callback update,
 * which sets connected, and connect returns that flag.
 */
package com.callaria.sso.cas.client.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;

/**
 * 测试可达性,经过配置的连接超时控制
 *
 */
public class TimeoutableURLConnection implements Observer {
	
	private URLConnection urlc = null;
	
	private int time = 60000;

	private boolean connected = false;

	public TimeoutableURLConnection(URLConnection ucon, int time) {
		this.urlc = ucon;
		this.time = time;
	}

	public boolean connect() {
		
		urlc.setConnectTimeout(time);
		urlc.setReadTimeout(time);
		final ObservableURLConnection ouc = new ObservableURLConnection(urlc);
		ouc.addObserver(this);
		
		final Thread ouct = new Thread(ouc);
		ouct.start();
		try {
			// If the worker is still running after time milliseconds, connect returns the flag as
			// it stands (false unless already set) and leaves the thread running.
			ouct.join(time);
		} catch (InterruptedException i) {
		}
		
		return this.connected;
	}

	public void update(Observable o, Object arg) {
		if (arg != null) {
			this.connected = ((Boolean) arg).booleanValue();
		} else {
			this.connected = true;
		}
	}

	private static class ObservableURLConnection extends Observable implements Runnable {
		
		private URLConnection urlc;

		public ObservableURLConnection(URLConnection ucon) {
			this.urlc = ucon;
		}

		public void run() {
			try {
				urlc.connect();
				if (urlc instanceof HttpURLConnection) {
					HttpURLConnection hurlc = (HttpURLConnection) urlc;
					// For HTTP only a 200 response counts; a non-HTTP connection just has to
					// connect.
					if (HttpURLConnection.HTTP_OK != hurlc.getResponseCode()) {
						notifyChanged(Boolean.FALSE);
						return;
					}
				}
				// null is mapped to true by update; an IOException sends no notification, so
				// connected stays false.
				notifyChanged(null);
			} catch (IOException e){ 
			}
		}

		private void notifyChanged(Boolean result) {
			setChanged();
			notifyObservers(result);
		}
	}
}
