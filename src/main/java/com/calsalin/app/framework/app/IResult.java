/*
 * A marker interface with no methods; implementers are thereby Serializable.
 */
package com.calsalin.app.framework.app;

import java.io.Serializable;

public abstract interface IResult
  extends Serializable
{
}
