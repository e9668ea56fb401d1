// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Parameters read back from a UHF module: the Gen2 Select parameters or the Query parameters,
 * depending on the call that produced the result.
 */
public class UHFResult {

    private SelectParameter selectParameter;
    private QueryParameter queryParameter;

    UHFResult() {
    }

    void setSelectParameter(SelectParameter selectParameter) {
        this.selectParameter = selectParameter;
    }

    void setQueryParameter(QueryParameter queryParameter) {
        this.queryParameter = queryParameter;
    }

    /** Null unless produced by KDCReader.GetUHFSelectParameter. */
    public SelectParameter GetSelectParameter() {
        return selectParameter;
    }

    /** Null unless produced by KDCReader.GetUHFQueryParameter. */
    public QueryParameter GetQueryParameter() {
        return queryParameter;
    }

    /** Gen2 Select command fields; the mask is in the caller's UHFStatus data format. */
    public static class SelectParameter {
        private final int selectTarget;
        private final int actionField;
        private final KDCConstants.UHFMemoryBank memoryBank;
        private final int bitPointer;
        private final int maskLength;
        private final byte[] mask;
        private final boolean truncate;

        SelectParameter(int selectTarget, int actionField, KDCConstants.UHFMemoryBank memoryBank,
                        int bitPointer, int maskLength, byte[] mask, boolean truncate) {
            this.selectTarget = selectTarget;
            this.actionField = actionField;
            this.memoryBank = memoryBank;
            this.bitPointer = bitPointer;
            this.maskLength = maskLength;
            this.mask = mask;
            this.truncate = truncate;
        }

        public int GetSelectTarget() { return selectTarget; }
        public int GetActionField() { return actionField; }
        public KDCConstants.UHFMemoryBank GetMemoryBank() { return memoryBank; }
        public int GetBitPointer() { return bitPointer; }
        /** Mask length in bits. */
        public int GetMaskLength() { return maskLength; }
        public byte[] GetMask() { return mask; }
        public boolean IsTruncateEnabled() { return truncate; }
    }

    /** Gen2 Query command fields. */
    public static class QueryParameter {
        private final int dr;
        private final int m;
        private final int trext;
        private final int sel;
        private final int session;
        private final int target;
        private final int q;

        QueryParameter(int dr, int m, int trext, int sel, int session, int target, int q) {
            this.dr = dr;
            this.m = m;
            this.trext = trext;
            this.sel = sel;
            this.session = session;
            this.target = target;
            this.q = q;
        }

        public int GetDR() { return dr; }
        public int GetM() { return m; }
        public int GetTRext() { return trext; }
        public int GetSel() { return sel; }
        public int GetSession() { return session; }
        public int GetTarget() { return target; }
        public int GetQ() { return q; }
    }
}
