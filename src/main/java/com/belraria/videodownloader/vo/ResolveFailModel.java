/*
 * Maps a row of the xUtils table td_resolve_fail: a URL and integer type, keyed by fail_id.
 */
package com.belraria.videodownloader.vo;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "td_resolve_fail")
public class ResolveFailModel {
    @Column(name="fail_id", isId = true)
    public String fail_id;

    @Column(name="type")
    public int type;

    @Column(name="url")
    public String url;
}
