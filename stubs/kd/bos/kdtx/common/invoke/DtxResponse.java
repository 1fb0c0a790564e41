// Stand-in for the platform: a distributed-transaction response.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
