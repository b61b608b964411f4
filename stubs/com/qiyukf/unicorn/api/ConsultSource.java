package com.qiyukf.unicorn.api;

/** Stand-in for Qiyu's ConsultSource: where a customer-service request came from (not used here). */
public class ConsultSource {
    public ConsultSource(String uri, String title, String custom) {
    }
}
