/*
 * Serializable alert record with public fields; AlphaComparator sorts alerts by sly_nom.
 */
package models;

import java.io.Serializable;
import java.util.Comparator;

public class Alerte implements Serializable {
	public int sly_cd_nb_alt;
	public int sly_ser;
	public String sly_nom;
	public String sly_cd_mail;
	public String sly_comm;
	public int sly_cd_nb_jour;
	public int sly_hosp;

	static public class AlphaComparator implements Comparator<Alerte> {
		@Override
		public int compare(Alerte al1, Alerte al2) {
			// String.compareTo is case-sensitive, and a null sly_nom on either side throws.
			return al1.sly_nom.compareTo(al2.sly_nom);
		}
	}
}
