// Stand-in for the platform: the distributed-transaction exception.
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KdtxException(String message) {
        super(message);
    }

    public KdtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
