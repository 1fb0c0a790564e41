/*
 * One entry of the cashier write-back log (er_caswblog), filled by chained setters. The time is
 * taken when the entry is built.
 */
package kd.fi.er.common.model;

import java.util.Date;

import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;

public class PayLogBo {
    private String traceId;
    /**
     * Source and target ids are kept as whatever object the caller passes, with no conversion to a
     * number.
     */
    private Object sourceId;
    private Object targetId;
    private String op;
    private PayTargeBillType payTargeBillType;
    private PayLogEnum setp;
    private String msg;
    private String username;
    /**
     * No setter touches this field, so chained calls cannot change it, and getTime hands back this
     * same Date object every time.
     */
    private final Date time = new Date();

    /**
     * The only constructor is private, so entries are made through build() alone, and each call
     * gives a new entry with its own time.
     */
    private PayLogBo() {
    }

    public static PayLogBo build() {
        return new PayLogBo();
    }

    /**
     * Each chained setter overwrites its field and returns the same entry, so the calls may come
     * in any order and a repeated call keeps the last value; a field never set stays null.
     */
    public PayLogBo traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public PayLogBo sourceId(Object sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public PayLogBo targetId(Object targetId) {
        this.targetId = targetId;
        return this;
    }

    public PayLogBo op(String op) {
        this.op = op;
        return this;
    }

    public PayLogBo payTargeBillType(PayTargeBillType payTargeBillType) {
        this.payTargeBillType = payTargeBillType;
        return this;
    }

    public PayLogBo setp(PayLogEnum setp) {
        this.setp = setp;
        return this;
    }

    public PayLogBo msg(String msg) {
        this.msg = msg;
        return this;
    }

    public PayLogBo username(String username) {
        this.username = username;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public Object getSourceId() {
        return sourceId;
    }

    public Object getTargetId() {
        return targetId;
    }

    public String getOp() {
        return op;
    }

    public PayTargeBillType getPayTargeBillType() {
        return payTargeBillType;
    }

    public PayLogEnum getSetp() {
        return setp;
    }

    public String getMsg() {
        return msg;
    }

    public String getUsername() {
        return username;
    }

    public Date getTime() {
        return time;
    }
}
