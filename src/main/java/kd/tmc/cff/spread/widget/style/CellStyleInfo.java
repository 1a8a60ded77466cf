/*
 * Style of one cell, with the short key names of the client spread control: bkc background and
 * frc font colour ("#RRGGBB"), bls/blc border line styles and colours, fm number format, ha/va
 * alignment codes (enum ordinals, 0 when unset), l locked, ti text indent.
 */
package kd.tmc.cff.spread.widget.style;

import java.util.List;

public class CellStyleInfo {

    private String bkc;
    private String frc;
    private List<String> bls;
    private List<String> blc;
    private String fm;
    private int ha;
    private int va;
    private boolean l;
    private int ti;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public int getHa() {
        return ha;
    }

    public void setHa(HorizontalAlignEnum ha) {
        this.ha = ha == null ? 0 : ha.ordinal();
    }

    public int getVa() {
        return va;
    }

    public void setVa(VerticalAlignEnum va) {
        this.va = va == null ? 0 : va.ordinal();
    }

    public boolean isL() {
        return l;
    }

    public void setL(boolean l) {
        this.l = l;
    }

    public int getTi() {
        return ti;
    }

    public void setTi(int ti) {
        this.ti = ti;
    }
}
