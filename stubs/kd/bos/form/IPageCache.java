// Stand-in for the platform interface kd.bos.form.IPageCache: the page's string cache.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);
}
