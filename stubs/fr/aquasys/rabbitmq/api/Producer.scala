// Stand-in for the in-house RabbitMQ client library fr.aquasys.rabbitmq, which no registry serves:
// the project calls no member of Producer, so it has none.
package fr.aquasys.rabbitmq.api

trait Producer
