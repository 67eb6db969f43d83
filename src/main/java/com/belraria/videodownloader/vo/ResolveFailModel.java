package com.belraria.videodownloader.vo;

import i.c.d.c.a_2;
import i.c.d.c.b_2;

/**
 * Row of td_resolve_fail. fail_id is the id column, so ids must be unique.
 */
@b_2(name = "td_resolve_fail")
public class ResolveFailModel {
    @a_2(name="fail_id", isId = true)
    public String fail_id;

    @a_2(name="type")
    public int type;

    @a_2(name="url")
    public String url;
}
