package com.belraria.videodownloader.vo;

import i.c.d.c.a_2;
import i.c.d.c.b_2;

/**
 * Key-value row of td_system_param. param_name is the id, so each name holds one value.
 */
@b_2(name = "td_system_param")
public class SystemParamModel {
    @a_2(name="param_name", isId = true)
    public String param_name;
    @a_2(name="param_value")
    public String param_value;
}
