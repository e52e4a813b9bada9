/*
 * Stand-in for the Tencent search SDK's SearchParam (the SDK is not served: its searches are the
 * vendor's cloud). Keeps what the code asks to search for: a keyword inside a box, one page of
 * results. Pages count from 1; page 0 is taken as the first. The getters are read by the stand-in
 * TencentSearch.
 */
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

public class SearchParam {
    private String keyword;
    private Rectangle boundary;
    private int pageIndex = 1;
    private int pageSize = 10;

    public SearchParam() {
    }

    public SearchParam keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SearchParam boundary(Rectangle boundary) {
        this.boundary = boundary;
        return this;
    }

    public SearchParam page_index(int pageIndex) {
        this.pageIndex = pageIndex;
        return this;
    }

    public SearchParam page_size(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public String getKeyword() {
        return keyword;
    }

    public Rectangle getBoundary() {
        return boundary;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    /** A latitude/longitude box given by two opposite corners, in either order. */
    public static class Rectangle {
        private Location southwest;
        private Location northeast;

        public Rectangle() {
        }

        public Rectangle point(Location corner, Location oppositeCorner) {
            southwest = new Location(Math.min(corner.lat, oppositeCorner.lat), Math.min(corner.lng, oppositeCorner.lng));
            northeast = new Location(Math.max(corner.lat, oppositeCorner.lat), Math.max(corner.lng, oppositeCorner.lng));
            return this;
        }

        public Location getSouthwest() {
            return southwest;
        }

        public Location getNortheast() {
            return northeast;
        }
    }
}
