package com.garrilin.step.model.bean;

import java.util.HashMap;

/** The JSON body of a REST call: named values. */
public class Request extends HashMap<String, Object> {
}
