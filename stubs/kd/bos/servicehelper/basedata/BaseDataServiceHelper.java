// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper: exchange rates from the
// stored "bd_exrate" objects (see MemoryStore).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public class BaseDataServiceHelper {

    /** The latest rate of the table from src to tgt effective on the date; 1 for the same currency; else null. */
    public static BigDecimal getExchangeRate(Object exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(tgtCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject best = null;
        for (DynamicObject r : MemoryStore.list("bd_exrate")) {
            Date effect = r.getDate("effectdate");
            Date expiry = r.getDate("expirydate");
            if ((exRateTableId == null || r.getLong("exratetable") == MemoryStore.toLong(exRateTableId))
                    && srcCurrencyId != null && r.getLong("orgcur") == srcCurrencyId
                    && tgtCurrencyId != null && r.getLong("cur") == tgtCurrencyId
                    && (date == null || effect == null || !effect.after(date))
                    && (date == null || expiry == null || !expiry.before(date))
                    && (best == null || effect != null && best.getDate("effectdate") != null
                        && effect.after(best.getDate("effectdate")))) {
                best = r;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }
}
