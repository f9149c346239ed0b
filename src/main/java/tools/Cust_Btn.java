/*
 * Plain holder for a button name and its icon for each of two states.
 */
package tools;

public class Cust_Btn {
    public String nom;// nom bouton
    public int icone_a;// icone etat a
    public int icone_b; // icone etat b
}
