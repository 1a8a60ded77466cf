// Stand-in for the platform class kd.tmc.fbp.common.helper.TmcBotpHelper: the link-tracking page is UI, so the
// request is printed.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.form.IFormView;

public class TmcBotpHelper {

    public static void showTrackParameter(List<Tuple<String, List<Long>>> billIdsByEntity, IFormView view) {
        System.out.println(view + ".showTrackParameter(" + billIdsByEntity.stream()
                .map(t -> t.item1 + "=" + t.item2).collect(Collectors.joining(", ")) + ")");
    }
}
