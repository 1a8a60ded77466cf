// Stand-in for the platform class kd.tmc.fbp.common.helper.TmcBotpHelper: the link-tracking page is UI, so the
// request is only recorded.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.form.IFormView;

public class TmcBotpHelper {

    /** The bill ids per entity of the last showTrackParameter call. */
    public static List<Tuple<String, List<Long>>> lastTrack;

    public static void showTrackParameter(List<Tuple<String, List<Long>>> billIdsByEntity, IFormView view) {
        lastTrack = billIdsByEntity;
    }
}
