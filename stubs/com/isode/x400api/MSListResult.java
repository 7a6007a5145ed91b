// Stand-in for Isode's X.400 API (com.isode.x400api), which no package registry serves; the X.400 message store is a
// host that is not rebuilt. A MSListResult handle of the API.
package com.isode.x400api;

public class MSListResult extends X400Object {
}
