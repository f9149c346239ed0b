/*
 * One detected beacon: its id, name and distance, set by the constructor.
 */
package models;

public class MyBeacon {
	public String id;
	public String nom;
	public Double dist;

	public MyBeacon(String id, String nom, Double dist){
		this.nom = nom;
		this.id = id;
		this.dist = dist;
	}
}
