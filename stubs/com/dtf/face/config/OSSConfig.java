// Stands in for the face-verification SDK's OSS upload settings (outside code that no registry serves):
// where and with which credentials the verification's files are uploaded.
package com.dtf.face.config;

public class OSSConfig {
    public String BucketName;
    public String OssEndPoint;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String backupBucketName;
    public String backupOssEndPoint;
    public String chameleonFileNamePrefix;
}
