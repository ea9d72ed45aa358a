/*
 * Carries one calculation request: the client details, the configuration, and the panel and stock
 * lists as the page sent them.
 */
package com.ixvatec.engine.model;

import com.ixvatec.engine.comparator.PrioritiesFactory;

import java.util.List;

/**
 * What the page sends (read with Gson): sizes are the typed text, scaled later by the service.
 */
public class CalculationRequest {

    private ClientInfo clientInfo;
    private Configuration configuration;
    /**
     * Stays null when the request has no such list; there are no setters, so only the reader fills
     * these fields.
     */
    private List<TillingRequestDTO.TileInfoDTO> panels;
    private List<TillingRequestDTO.TileInfoDTO> stockPanels;

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public List<TillingRequestDTO.TileInfoDTO> getPanels() {
        return panels;
    }

    public List<TillingRequestDTO.TileInfoDTO> getStockPanels() {
        return stockPanels;
    }

    public static class Configuration {

        /**
         * Kept as text, like the sizes.
         */
        private String cutThickness;
        /**
         * AREA unless the request names a priority.
         */
        private PrioritiesFactory.Priority priority = PrioritiesFactory.Priority.AREA;
        private PerformanceThresholds performanceThresholds;

        public String getCutThickness() {
            return cutThickness;
        }

        public PrioritiesFactory.Priority getPriority() {
            return priority;
        }

        public PerformanceThresholds getPerformanceThresholds() {
            return performanceThresholds;
        }

        /**
         * The only setter, so the thresholds can be replaced after the request is read.
         */
        public void setPerformanceThresholds(PerformanceThresholds performanceThresholds) {
            this.performanceThresholds = performanceThresholds;
        }
    }
}
