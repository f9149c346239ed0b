/*
 * Plain holder of public fields describing a button; its no-argument constructor sets nothing.
 */
package controller;

public class BoutonCust {
	public String nom;
	public String texte;
	public String image_1;
	public String image_2;
	public String nom_pref;
	public String listener;
	public Boolean val_def;

	public BoutonCust() {
	}
}
