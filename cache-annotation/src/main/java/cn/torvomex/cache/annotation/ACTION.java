package cn.torvomex.cache.annotation;

/**
 * <pre>
 * The main purpose for this cache
 * Each action defines its postpone stage:
 * NONE(CachePostpone.DOING) : do nothing
 * GET(CachePostpone.FAILURE) : get cache content
 * PUT(CachePostpone.SUCCESS) : put cache content
 * DELETE(CachePostpone.DOING) : Delete cache content
 * GETLIST(CachePostpone.FAILURE) : get list content
 * GETSET(CachePostpone.FAILURE) : get set content
 * GETMAP(CachePostpone.FAILURE) : get Map content
 * PUTLIST(CachePostpone.SUCCESS) : put list content
 * PUTSET(CachePostpone.SUCCESS) : put set content
 * PUTMAP(CachePostpone.SUCCESS) : put map content
 * POP(CachePostpone.FAILURE) : pop list content
 * PUSH(CachePostpone.SUCCESS) : push list content
 * GETMAPKEY(CachePostpone.FAILURE) : get map by key content(s)
 * HASMAPKEY(CachePostpone.FAILURE) : check map by key content(s)
 * DELMAPKEY(CachePostpone.DOING) : delete map by key content(s)
 * ADDMAPKEY(CachePostpone.SUCCESS) : add map by key content(s)
 * </pre>
 */
public enum ACTION {

    /**
     *  Do nothing
     */
    NONE {
        // NONE shares DOING with the delete actions. Each constant overrides postpone(): reads
        // return FAILURE, writes return SUCCESS, and deletes return DOING.
        @Override
        public CachePostpone postpone() {
            return CachePostpone.DOING;
        }
    },

    /**
     * Get one cache
     */
    GET {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.FAILURE;
        }
    },

    /**
     * Put one cache
     */
    PUT {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.SUCCESS;
        }
    },


    /**
     * Delete one cache
     */
    DELETE {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.DOING;
        }
    },

    /**
     * Get List cache
     */
    GETLIST {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.FAILURE;
        }
    },

    /**
     * Get Set cache
     */
    GETSET {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.FAILURE;
        }
    },

    /**
     * Get Map cache
     */
    GETMAP {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.FAILURE;
        }
    },
    /**
     * Put List cache
     */
    PUTLIST {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.SUCCESS;
        }
    },

    /**
     * Put Set cache
     */
    PUTSET {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.SUCCESS;
        }
    },

    /**
     * Put Map cache
     */
    PUTMAP {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.SUCCESS;
        }
    },

    /**
     * Pop List content
     */
    POP {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.FAILURE;
        }
    },

    /**
     * Push List content
     */
    PUSH {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.SUCCESS;
        }
    },

    /**
     * Get Map by key
     */
    GETMAPKEY {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.FAILURE;
        }
    },

    /**
     * Check Map by key
     */
    HASMAPKEY {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.FAILURE;
        }
    },
    /**
     * Delete Map by key
     */
    DELMAPKEY {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.DOING;
        }
    },
    /**
     * Add Map by key
     */
    ADDMAPKEY {
        @Override
        public CachePostpone postpone() {
            return CachePostpone.SUCCESS;
        }
    };


    /**
     * Collapses each action to the base action of its group: reads and probes map to GET, writes
     * to PUT, and deletes to DELETE. Any action not named in a group, NONE included, falls through
     * to GET. A newly added constant is therefore treated as a read until it is listed here.
     */
    public ACTION owner() {
        // POP and HASMAPKEY are grouped with the reads, matching their FAILURE postpone stage.
        if (this.equals(GET) || this.equals(GETLIST) || this.equals(GETSET) || this.equals(GETMAP) || this.equals(GETMAPKEY) || this.equals(POP)|| this.equals(HASMAPKEY)) {
            return GET;
        }
        if (this.equals(PUT) || this.equals(PUTLIST) || this.equals(PUTSET)
                || this.equals(PUTMAP) || this.equals(PUSH) || this.equals(ADDMAPKEY)) {
            return PUT;
        }
        // DELETE and DELMAPKEY are the only actions whose owner is DELETE.
        if (this.equals(DELETE) || this.equals(DELMAPKEY)) {
            return DELETE;
        }
        // default
        return GET;
    }


    /**
     * The postpone stage of this action
     *
     * @return CachePostpone
     */
    public abstract CachePostpone postpone();

}
