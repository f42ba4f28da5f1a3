/*
 * Converts a raw response string into a ResultInfo; RequestAgent supplies a JsonResultParser when
 * none is set.
 */
package me.seven.support_request.parser;

import me.seven.support_request.result.ResultInfo;

public interface IResultParser {
    ResultInfo parser(String ret);
}
