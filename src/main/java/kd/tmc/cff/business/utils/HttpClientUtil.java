/*
 * Sends an object as a JSON POST body and deserializes the UTF-8 response text into the requested
 * class, using CffSerializeUtil in both directions. Each call creates its own default client and
 * closes it in the finally block, so calls share no connection state. A failure while closing is
 * only logged, while failures from serializing, sending or reading go to the caller as exceptions.
 */
package kd.tmc.cff.business.utils;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.common.utils.CffSerializeUtil;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
    private static final Log logger = LogFactory.getLog(HttpClientUtil.class);

    public static <T> T doPost(String url, Object requestObj, Class<T> responseClass) throws IOException {
        CloseableHttpClient httpClient = HttpClients.createDefault();

        // Timeouts are in milliseconds: 10 s to connect, 30 s of read inactivity, 10 s to obtain a
        // pooled connection.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(10000)   // 连接超时（如服务未启动）
                .setSocketTimeout(30000)    // 数据读取超时（如响应慢）
                .setConnectionRequestTimeout(10000) // 从连接池获取连接超时
                .build();

        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(config);
        try {
            httpPost.setHeader("Content-Type", "application/json");
            // 序列化请求对象
            String jsonRequest = CffSerializeUtil.serializeJson(requestObj);
            StringEntity entity = new StringEntity(jsonRequest, "UTF-8");
            httpPost.setEntity(entity);

            CloseableHttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            // The whole body is read into a string before the response is closed, and that text is
            // deserialized whatever the HTTP status.
            String responseString = EntityUtils.toString(responseEntity, "UTF-8");
            response.close();

            return CffSerializeUtil.deserializeJson(responseString, responseClass);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.error("关闭HTTP客户端失败", e);
            }
        }
    }
}
