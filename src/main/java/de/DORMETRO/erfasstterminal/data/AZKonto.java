/*
 * Carries a worker's vacation and overtime balances and turns them into display strings keyed by
 * field name. Vacation figures use the unit chosen by UrlaubZeitTyp: hours when it is 0, days
 * otherwise. The three overtime figures are always labelled in hours.
 */
package de.DORMETRO.erfasstterminal.data;

import java.util.Date;
import java.util.HashMap;

public class AZKonto {
    public Double UrlaubVorjahr;
    public Double UrlaubAktuellesJahr;
    public Double UrlaubGesamt;
    public Double UrlaubEingeloest;
    public Double UrlaubRest;
    public Double UrlaubPlanbar;

    public Double UeberstundenAktuell;
    public Double UeberstundenVormonat;
    public Double UeberstundenGesamt;

    public Date LastChange;

    // 0 = Stunden, sonst Tage
    public int UrlaubZeitTyp;

    /**
     * Stores the values exactly as given. LastChange is not set here and stays null until a caller
     * assigns it.
     */
    public AZKonto(Double UrlaubVorjahr, Double UrlaubAktuellesJahr, Double UrlaubGesamt, Double UrlaubEingeloest,
                   Double UrlaubRest, Double UrlaubPlanbar, int UrlaubZeitTyp,
                   Double UeberstundenAktuell, Double UeberstundenVormonat, Double UeberstundenGesamt) {
        this.UrlaubVorjahr = UrlaubVorjahr;
        this.UrlaubAktuellesJahr = UrlaubAktuellesJahr;
        this.UrlaubGesamt = UrlaubGesamt;
        this.UrlaubEingeloest = UrlaubEingeloest;
        this.UrlaubRest = UrlaubRest;
        this.UrlaubPlanbar = UrlaubPlanbar;
        this.UrlaubZeitTyp = UrlaubZeitTyp;
        this.UeberstundenAktuell = UeberstundenAktuell;
        this.UeberstundenVormonat = UeberstundenVormonat;
        this.UeberstundenGesamt = UeberstundenGesamt;
    }

    /**
     * Any nonzero UrlaubZeitTyp, including a negative one, yields "Tage".
     */
    public String getEinheit() {
        return this.UrlaubZeitTyp == 0 ? "Stunden" : "Tage";
    }

    /**
     * Formats each value to two decimals followed by its unit, using the default locale's decimal
     * separator. For example, UrlaubRest 12.5 with UrlaubZeitTyp 1 becomes "12.50 Tage". Keys are
     * the field names.
     */
    public HashMap<String, String> getAsHashMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("UrlaubVorjahr", String.format("%.2f " + getEinheit(), UrlaubVorjahr));
        hashMap.put("UrlaubAktuellesJahr", String.format("%.2f " + getEinheit(), UrlaubAktuellesJahr));
        hashMap.put("UrlaubGesamt", String.format("%.2f " + getEinheit(), UrlaubGesamt));
        hashMap.put("UrlaubEingeloest", String.format("%.2f " + getEinheit(), UrlaubEingeloest));
        hashMap.put("UrlaubRest", String.format("%.2f " + getEinheit(), UrlaubRest));
        hashMap.put("UrlaubPlanbar", String.format("%.2f " + getEinheit(), UrlaubPlanbar));
        // The overtime entries ignore UrlaubZeitTyp and always carry the hours label.
        hashMap.put("UeberstundenAktuell", String.format("%.2f Stunden", UeberstundenAktuell));
        hashMap.put("UeberstundenVormonat", String.format("%.2f Stunden", UeberstundenVormonat));
        hashMap.put("UeberstundenGesamt", String.format("%.2f Stunden", UeberstundenGesamt));
        return hashMap;
    }
}
