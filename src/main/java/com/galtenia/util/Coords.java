/*
 * Mutable location record; getLastBestLocation fills only lat, lng and time.
 */
package com.galtenia.util;

public class Coords{
	public Coords(){
	}

	public double lat;
	
	public double lng;
	
	public long time;
	
	public String city;
	
	public String zip;
	
	public int id;
}
