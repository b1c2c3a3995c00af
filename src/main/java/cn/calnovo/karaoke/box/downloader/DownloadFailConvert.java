package cn.calnovo.karaoke.box.downloader;

/**
 * Why a download failed, as reported to tracking: a code and a message, found from the error
 * message of the failed download.
 */
public enum DownloadFailConvert {
    DOWNLOAD_FILE_CHECK_FAILED("1", "下载的文件校验异常"),
    DOWNLOAD_FILE_LENGTH_NOT_ENOUGH("2", "下载的文件过小"),
    UNKNOWN("0", "unKnow");

    private final String code;
    private final String errorMessage;

    DownloadFailConvert(String code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public static DownloadFailConvert convert(String message) {
        for (DownloadFailConvert value : values()) {
            if (value.errorMessage.equals(message)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
