package app.faceverify;

import android.content.Context;

import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import baseverify.ModelFetcher;

/**
 * 在后台执行，负责实际的下载调度逻辑。它包含的核心逻辑是：
 * 检查是否有其他相同类型模型正在下载（防止重复下载）；
 * 构建需要下载的模型URL列表（包括额外URL和默认URL），
 * 并交给模型下载器按类型下载。
 */
public final class ModelDownloadDispatcher implements Runnable {
    public final List extraFaceUrls;
    public final List extraQualityUrls;
    public final Context context;
    public final String modelType;
    public final boolean force;
    public final APICallback callback;

    /**
     * 构造函数，用于创建一个模型下载任务。
     *
     * @param context         上下文对象，用于操作资源和组件
     * @param extraFaceUrls   额外的人脸识别模型URL列表
     * @param extraQualityUrls 额外的质量评估模型URL列表
     * @param modelType       模型类型标识（"ALL"、"FACE"或"QUALITY"）
     * @param force           强制标志，透传给模型下载器
     * @param callback        下载结果回调接口
     */
    public ModelDownloadDispatcher(Context context, List extraFaceUrls, List extraQualityUrls, String modelType, boolean force, APICallback callback) {
        this.context = context;
        this.extraFaceUrls = extraFaceUrls;
        this.extraQualityUrls = extraQualityUrls;
        this.modelType = modelType;
        this.force = force;
        this.callback = callback;
    }

    /**
     * 任务执行体：登记回调；若该类型尚未在下载中，则构建URL列表并启动下载。
     * 类型非法时只记录日志。
     */
    @Override
    public final void run() {
        Context context = this.context;
        List extraFaceUrls = this.extraFaceUrls;
        List extraQualityUrls = this.extraQualityUrls;
        String modelType = this.modelType;
        boolean force = this.force;
        APICallback callback = this.callback;
        // Same lock as ModelDownloadUtils.notifySuccess and notifyError. A callback added here
        // either lands in the list before it is taken for notification or in a new list.
        synchronized (ModelDownloadUtils.class) {
            if (modelType != null && ("ALL".equals(modelType) ||
                    "FACE".equals(modelType) ||
                    "QUALITY".equals(modelType))) {
                // A list already registered for this type means a download is in progress, so the
                // callback joins it instead of starting another. ALL, FACE and QUALITY are
                // separate keys, so an ALL request does not join a running FACE one.
                if (ModelDownloadUtils.pendingCallbacks.get(modelType) != null) {
                    if (callback != null) {
                        ((CopyOnWriteArrayList) ModelDownloadUtils.pendingCallbacks.get(modelType)).add(callback);
                    }
                } else {
                    // 首次请求该类型：登记回调并开始下载
                    CopyOnWriteArrayList<APICallback> carr = new CopyOnWriteArrayList<APICallback>();
                    if (callback != null) {
                        carr.add(callback);
                    }

                    // Registered even without a callback, so later requests still see the download
                    // as running.
                    ModelDownloadUtils.pendingCallbacks.put(modelType, carr);
                    ArrayList<String> faceUrls = new ArrayList<String>();
                    ArrayList<String> qualityUrls = new ArrayList<String>();
                    // 获取人脸模型URL地址
                    if ("ALL".equals(modelType) || "FACE".equals(modelType)) {
                        if (extraFaceUrls != null) {
                            // Extra URLs come before the built-in ones and keep their order.
                            faceUrls.addAll(extraFaceUrls);
                        }

                        faceUrls.add("https://gw.alipayobjects.com/render/p/yuyan_npm/@alipay_dtfconfig/1.0.1/lib/toyger.face.android.wasm");
                        faceUrls.add("https://tianshu.alicdn.com/7504f3f0-aca8-4636-b486-e396559d3efb.png");
                        faceUrls.add("https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/model/toyger.face.dat");
                    }
                    // 获取质量模型URL地址
                    if ("ALL".equals(modelType) || "QUALITY".equals(modelType)) {
                        if (extraQualityUrls != null) {
                            qualityUrls.addAll(extraQualityUrls);
                        }

                        qualityUrls.add("https://gw.alipayobjects.com/render/p/yuyan_npm/@alipay_dtfconfig/1.0.2/lib/toyger.quality.android.wasm");
                        qualityUrls.add("https://tianshu.alicdn.com/64ce83c2-97db-4024-9af3-ef6ffee08f52.png");
                        qualityUrls.add("https://cn-shanghai-aliyun-cloudauth.oss-cn-shanghai.aliyuncs.com/model/toyger.quality.2.2.7.android.dat");
                    }
                    // 按模型类型启动下载
                    switch (modelType.hashCode()) {
                        // For ALL the quality model is fetched only after the face model succeeds.
                        // A face failure ends the whole request.
                        case 64897:
                            if (!modelType.equals("ALL")) {
                                return;
                            }
                            // 先下载人脸模型，完成后再下载质量模型
                            new ModelFetcher("fd4ddd72c85fd5fe2913be520df32ed0")
                                    .download(context, faceUrls, force,
                                            new ChainedDownloadCallback(context, qualityUrls, force));
                            return;
                        case 2149981:
                            if (!modelType.equals("FACE")) {
                                return;
                            }
                            // 加载人脸模型
                            new ModelFetcher("fd4ddd72c85fd5fe2913be520df32ed0").download(context, faceUrls, force, new ModelTypeCallback(0));

                            return;
                        case 1369197791:
                            if (!modelType.equals("QUALITY")) {
                                return;
                            }
                            // 加载质量模型
                            new ModelFetcher("e047462a83518c799c4082850d19c250").download(context, qualityUrls, force, new ModelTypeCallback(1));

                            return;
                        default:
                    }
                }
            } else {
                // An unknown or null type is only logged; the callback is neither registered nor
                // invoked.
                String typeName = modelType;
                if (modelType == null) {
                    typeName = "NULL";
                }
                // 记录模型日志
                RecordService.getInstance().recordEvent(2, "modelDownload", "type", typeName);
            }
        }
    }
}
