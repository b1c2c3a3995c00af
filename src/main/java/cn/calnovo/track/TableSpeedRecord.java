package cn.calnovo.track;

/**
 * A download speed record, the body type of ApiService.collectDownloadSpeed
 * (log/collect/downloadSpeed). Nothing in the app records, stores or sends one yet, so it has no
 * columns.
 */
public class TableSpeedRecord {
}
