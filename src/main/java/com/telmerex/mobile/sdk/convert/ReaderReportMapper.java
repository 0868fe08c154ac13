package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.ReaderOperationMode;
import com.telmerex.mobile.sdk.model.ReaderReport;

/**
 * Converts between the internal [ReaderReport] and the public [ReaderFoundReport]. The report's
 * channel is the TX power; Integer.MIN_VALUE marks it as absent.
 */
public abstract class ReaderReportMapper {

    /**
     * Returns null for a null report.
     */
    public static ReaderFoundReportImpl toReaderFoundReport(final ReaderReport report) {
        if (report == null) {
            return null;
        }
        final ReaderOperationMode mode = report.getState() == ReaderReport.ConnectionState.SLEEP
                ? ReaderOperationMode.SLEEP : ReaderOperationMode.CONNECTABLE;
        final ReaderFoundReportImpl result = new ReaderFoundReportImpl();
        result.populate(mode, report.getData(), report.getRssi(), report.getChannel(), report.isValid(),
                report.getTimestamp(), report.getSender(), report.getDevice());
        return result;
    }

    /**
     * Only reports made by the SDK carry the Bluetooth device; any other report gives null.
     */
    public static ReaderReport toReaderReport(final ReaderFoundReport report) {
        if (!(report instanceof ReaderFoundReportImpl) || report.getReaderDesignator() == null) {
            return null;
        }
        final ReaderFoundReportImpl impl = (ReaderFoundReportImpl) report;
        final ReaderReport.ConnectionState state = impl.getReaderOperationMode() == ReaderOperationMode.SLEEP
                ? ReaderReport.ConnectionState.SLEEP : ReaderReport.ConnectionState.CONNECTABLE;
        return new ReaderReport(state, impl.getReaderDesignator(), impl.getRssi(),
                impl.hasTxPower() ? impl.getTxPower() : Integer.MIN_VALUE, impl.getTimestamp(),
                impl.getReaderUuid(), impl.getBluetoothDevice());
    }
}
