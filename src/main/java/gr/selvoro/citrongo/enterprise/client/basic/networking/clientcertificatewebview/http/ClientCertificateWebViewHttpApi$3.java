package gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http;
